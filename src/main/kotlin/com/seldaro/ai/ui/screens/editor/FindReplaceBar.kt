/*
 * Builds a two-row find-and-replace bar for an editor, plus a pure helper that turns a query and
 * three flags into the list of match ranges in a text. The bar keeps no search state of its own:
 * the parent passes the query, replacement, flags, match count and current index in, and gets
 * every edit, toggle, navigation and replace action back as a callback. A caller can feed the
 * result size of findMatchRanges in as matchCount. A zero count disables navigation and both
 * replace buttons. EditorSearchInput is the shared text field both rows use, and it tracks only
 * its own focus locally.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

// ── Match computation (pure) ───────────────────────────────────────────────────

/** Computes all match ranges for [query] in [text]. Pure / side-effect-free. */
fun findMatchRanges(
    text: String,
    query: String,
    matchCase: Boolean,
    wholeWord: Boolean,
    useRegex: Boolean,
): List<IntRange> {
    // An empty query gives no matches instead of building a pattern that would match the empty
    // string at every position.
    if (query.isEmpty()) return emptyList()
    // Any failure while compiling or running the pattern, such as a half-typed regex like "("
    // while the user is still typing, falls back to an empty list, so the bar shows "No results"
    // instead of crashing.
    return runCatching {
        val pattern = buildString {
            // Whole-word mode wraps the pattern in word boundaries. For text "cat Cat catalog",
            // query "cat", case ignored, this gives 0..2 and 4..6, while "catalog" is skipped
            // because no boundary follows its "cat".
            if (wholeWord) append("\\b")
            // Without regex mode the query is escaped, so characters like "." or "*" match
            // literally.
            append(if (useRegex) query else Regex.escape(query))
            if (wholeWord) append("\\b")
        }
        // Case-insensitive matching is the default. Only matchCase switches IGNORE_CASE off, so
        // the earlier example with matchCase on yields just 0..2.
        val options = if (matchCase) emptySet() else setOf(RegexOption.IGNORE_CASE)
        // findAll returns non-overlapping matches left to right. A regex that can match nothing,
        // such as "a*", yields empty ranges whose last is one below first.
        Regex(pattern, options).findAll(text).map { it.range }.toList()
    }.getOrElse { emptyList() }
}

// ── Find & Replace bar ────────────────────────────────────────────────────────

/**
 * Two-row find & replace bar.
 * Row 1: find input + match count + toggle flags (Aa / W / .*) + prev / next / close.
 * Row 2: replace input + Replace / All buttons.
 *
 * [onFindChange], [onReplaceChange] — parent owns the string state.
 * [onToggleCase] etc. — parent owns the boolean flags.
 * [matchCount] — total number of matches (0 when query is empty or no hits).
 * [currentMatch] — zero-indexed focused match.
 *
 * Pure UI — no ViewModel dependency.
 */
@Composable
fun FindReplaceBar(
    findQuery: String,
    replaceText: String,
    matchCase: Boolean,
    wholeWord: Boolean,
    useRegex: Boolean,
    matchCount: Int,
    currentMatch: Int,
    onFindChange: (String) -> Unit,
    onReplaceChange: (String) -> Unit,
    onToggleCase: () -> Unit,
    onToggleWord: () -> Unit,
    onToggleRegex: () -> Unit,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onReplace: () -> Unit,
    onReplaceAll: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // The requester is remembered so the same instance survives recomposition and stays attached
    // to the find field.
    val findFocusRequester = remember { FocusRequester() }

    // Auto-focus the find input when the bar appears.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a node, so the call is
        // wrapped. The effect keyed on Unit runs once each time the bar enters composition.
        runCatching { findFocusRequester.requestFocus() }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.md, vertical = AiSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // ── Row 1: find field + toggles + navigation ──────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Find input
            EditorSearchInput(
                value = findQuery,
                onValueChange = onFindChange,
                placeholder = "Find…",
                leadIcon = Icons.Default.Search,
                modifier = Modifier.weight(1f),
                focusRequester = findFocusRequester,
            )

            // Match count display (only when query is non-empty)
            if (findQuery.isNotEmpty()) {
                // currentMatch is zero-based but shown one-based, so index 2 of 5 matches reads "3
                // / 5". A zero count shows "No results" in the danger colour.
                val countLabel = if (matchCount == 0) "No results"
                else "${currentMatch + 1} / $matchCount"
                Text(
                    countLabel,
                    color = if (matchCount == 0) colors.danger.fg else colors.textSecondary,
                    style = AiTheme.type.codeSmall,
                )
            }

            // Toggle: case sensitivity
            EditorFlagToggle(
                label = "Aa", active = matchCase, onClick = onToggleCase,
                description = "Match case",
            )
            // Toggle: whole word
            EditorFlagToggle(
                label = "W", active = wholeWord, onClick = onToggleWord,
                description = "Whole word",
            )
            // Toggle: regex
            EditorFlagToggle(
                ".*", useRegex, onToggleRegex, true,
                description = "Regex",
            )

            // Prev / Next / Close navigation
            IconButton(onClick = onPrev, modifier = Modifier.size(32.dp), enabled = matchCount > 0) {
                // Previous and Next are disabled at zero matches, so onPrev and onNext are never
                // called with nothing to move between. Wrapping or clamping the index is left to
                // the parent.
                Icon(
                    Icons.Default.KeyboardArrowUp, contentDescription = "Previous match",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary,
                )
            }
            IconButton(onClick = onNext, modifier = Modifier.size(32.dp), enabled = matchCount > 0) {
                Icon(
                    Icons.Default.KeyboardArrowDown, contentDescription = "Next match",
                    modifier = Modifier.size(16.dp),
                    tint = colors.textSecondary,
                )
            }
            // Close stays enabled whatever the match count.
            IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
                Icon(
                    Icons.Default.Close, contentDescription = "Close find bar",
                    modifier = Modifier.size(14.dp),
                    tint = colors.textSecondary,
                )
            }
        }

        // ── Row 2: replace field + Replace / All ──────────────────────────
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The replace field gets no focus requester, so only the find field is auto-focused.
            // Neither call passes onClear, so no clear button appears in this bar.
            EditorSearchInput(
                value = replaceText,
                onValueChange = onReplaceChange,
                placeholder = "Replace with…",
                leadIcon = Icons.Default.Edit,
                modifier = Modifier.weight(1f),
            )
            // Replace and All need at least one match, but an empty replaceText is allowed, so
            // matches can be replaced with nothing.
            SecondaryButton(
                text = "Replace",
                onClick = onReplace,
                size = AiButtonSize.Compact,
                enabled = matchCount > 0,
            )
            SecondaryButton(
                text = "All",
                onClick = onReplaceAll,
                size = AiButtonSize.Compact,
                enabled = matchCount > 0,
            )
        }
    }
}

// ── Editor search input ───────────────────────────────────────────────────────

/**
 * Bordered monospace text-field with a leading icon and optional trailing clear button.
 * Pure Compose; no ViewModel dependency.
 */
@Composable
fun EditorSearchInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadIcon: ImageVector,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onClear: (() -> Unit)? = null,
) {
    val colors = AiTheme.colors
    // This local flag is set only by onFocusChanged below and only picks the border colour.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(AiRadius.sm)
    val borderColor = if (isFocused) colors.borderFocus else colors.border

    Surface(
        modifier = modifier,
        shape = shape,
        color = colors.canvas,
        border = BorderStroke(AiRadius.hairline, borderColor),
    ) {
        // The focus requester is chained onto the modifier only when one is given. Otherwise the
        // modifier passes through unchanged.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .onFocusChanged { isFocused = it.isFocused }
                .let { m -> focusRequester?.let { m.focusRequester(it) } ?: m },
            textStyle = AiTheme.type.code.copy(color = colors.textPrimary),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AiSpacing.sm, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        leadIcon,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colors.textTertiary,
                    )
                    Spacer(Modifier.width(AiSpacing.xs))
                    // The weighted box lets the text take all width left between the icon and the
                    // optional clear button.
                    Box(modifier = Modifier.weight(1f)) {
                        // The placeholder is drawn beneath the real field in the same box and
                        // disappears as soon as the value is non-empty.
                        if (value.isEmpty()) {
                            Text(placeholder, color = colors.textTertiary, style = AiTheme.type.code)
                        }
                        // BasicTextField's decorationBox must call inner exactly once, or the
                        // editable text is not shown.
                        inner()
                    }
                    // The clear button needs both a handler and some text. Clearing is left to
                    // onClear, which may, for example, call the parent's change handler with an
                    // empty string.
                    if (onClear != null && value.isNotEmpty()) {
                        IconButton(onClick = onClear, modifier = Modifier.size(20.dp)) {
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Clear filter",
                                modifier = Modifier.size(12.dp),
                                tint = colors.textTertiary,
                            )
                        }
                    }
                }
            },
        )
    }
}

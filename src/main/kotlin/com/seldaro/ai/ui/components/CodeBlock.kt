/*
 * Compose components for showing code and copying values to the clipboard. CodeBlock and
 * CopyableField both reach the shared CopyIconButton: CodeBlock calls it directly and owns its own
 * "copied" flag, while CopyableField goes through CopyValueIconButton, which owns that flag
 * itself. CopyIconButton has no state of its own: on click it copies the text, then runs the
 * caller's callback, which sets the flag to true. A LaunchedEffect keyed on the flag clears it
 * after 1.5 seconds, and CopyIconButton shows its tooltip each time the flag turns true.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.rememberClipboardCopy
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.util.rememberHighlightedAnnotatedString
import kotlinx.coroutines.delay

/**
 * Code block with language-aware highlighting from [rememberHighlightedAnnotatedString].
 *
 * When a [language] is given, a header row shows the language tag and a copy button
 * that copies the code through [rememberClipboardCopy].
 */
@Composable
fun CodeBlock(code: String, language: String? = null, modifier: Modifier = Modifier) {
    // The highlighted string and the clipboard setter are both remembered, so recompositions reuse
    // them instead of building new ones.
    val highlighted = rememberHighlightedAnnotatedString(code, language)
    val clipboardSetter = rememberClipboardCopy()
    // Clicking again while the flag is already true writes the same value, so no state change
    // occurs, the 1.5 s timer keeps running from the first click, and the tooltip is not shown
    // again.
    var copied by remember { mutableStateOf(false) }
    // The effect restarts whenever the flag changes. A change to true waits and then clears it,
    // and the restart caused by that clear does nothing. Leaving composition cancels a pending
    // delay.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    val colors = AiTheme.colors
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        // The copy button sits only in this header, so a block without a language has no copy
        // button at all.
        if (language != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(AiRadius.xs), color = colors.panelAlt,
                    border = BorderStroke(AiRadius.hairline, colors.borderSubtle)
                ) {
                    Text(
                        language, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        color = colors.textSecondary,
                        style = AiTheme.type.codeSmall
                    )
                }
                // The weighted spacer takes up all free width, pushing the copy button to the
                // right edge.
                Spacer(Modifier.weight(1f))
                // The lambda is keyed on code because it reads code.length for the log. Without
                // the key, a block whose code changed would keep logging the old length.
                val onCopied = remember(code) {
                    {
                        copied = true
                        Logger.d("CodeBlock", "code copied to clipboard (${code.length} chars)")
                    }
                }
                // The button copies the full raw code, not the highlighted string.
                CopyIconButton(code, copied, onCopied, clipboardSetter)
            }
        }
        Surface(
            modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(AiRadius.sm),
            color = colors.panelAlt, border = BorderStroke(AiRadius.hairline, colors.borderSubtle)
        ) {
            // SelectionContainer lets the user select parts of the code by hand, alongside the
            // copy button.
            SelectionContainer {
                // horizontalScroll gives the text unbounded width, so long lines scroll sideways
                // instead of wrapping. Padding after the scroll modifier scrolls along with the
                // content.
                Text(
                    highlighted,
                    modifier = Modifier.horizontalScroll(rememberScrollState()).padding(AiSpacing.md),
                    style = AiTheme.type.code
                )
            }
        }
    }
}

/**
 * Copy-to-clipboard icon button: copies [text] through [clipboardSetter], then calls [onCopied].
 * A tooltip is shown whenever [copied] turns true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CopyIconButton(
    text: String,
    copied: Boolean,
    onCopied: () -> Unit,
    clipboardSetter: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // A non-persistent tooltip dismisses itself after a short time, so nothing here has to hide
    // it.
    val tooltipState = rememberTooltipState(isPersistent = false)
    // show() suspends, so it runs inside the effect. Keying on copied means it is called only on a
    // change to true, not on every recomposition.
    LaunchedEffect(copied) { if (copied) tooltipState.show() }
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text("Copied") } },
        state = tooltipState
    ) {
        // The copy runs before onCopied, so the caller's flag and any logging happen only after
        // the clipboard write has been issued.
        IconButton(
            onClick = { clipboardSetter(text); onCopied() },
            modifier = modifier
        ) {
            Icon(
                Icons.Default.ContentCopy,
                contentDescription = "Copy",
                modifier = Modifier.size(14.dp),
                tint = AiTheme.colors.textSecondary
            )
        }
    }
}

/**
 * Convenience wrapper around [CopyIconButton] that keeps its own "copied" state,
 * resets it after 1.5s and obtains the clipboard setter itself.
 */
@Composable
fun CopyValueIconButton(value: String, modifier: Modifier = Modifier) {
    val clipboardSetter = rememberClipboardCopy()
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    // No key is needed, since the lambda captures nothing but the state delegate, which stays the
    // same across recompositions.
    val onCopied = remember { { copied = true } }
    CopyIconButton(
        text = value,
        copied = copied,
        onCopied = onCopied,
        clipboardSetter = clipboardSetter,
        modifier = modifier
    )
}

/**
 * A read-only field showing [value] as monospace code, with a one-click copy button to its right.
 *
 * When [masked] (e.g. for API keys) the value is shown obfuscated —
 * keeping a short head/tail visible and masking the middle with bullets — and includes a
 * show/hide toggle so the user can reveal it on demand.
 */
@Composable
fun CopyableField(value: String, modifier: Modifier = Modifier, label: String? = null, masked: Boolean = false) {
    val colors = AiTheme.colors
    // Hiding by hand before the 5 s pass changes the effect key, which cancels the pending delay.
    // A later reveal starts a fresh 5 s.
    var revealed by remember { mutableStateOf(false) }
    // Auto-hide after 5s.
    LaunchedEffect(revealed) { if (revealed) { delay(5000); revealed = false } }
    // Short values are fully bulleted; longer ones keep 4 characters at each end.
    val display = if (!masked || revealed) value
    else if (value.length <= 8) "\u2022".repeat(value.length)
    else value.take(4) + "\u2026" + "\u2022".repeat(8) + "\u2026" + value.takeLast(4)
    // The masked form always shows exactly 8 bullets in the middle, whatever the value's length.
    // For example, "abcdefghijkl" (12 chars) displays as "abcd…••••••••…ijkl", while a 6-char
    // value becomes 6 bullets.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        if (label != null) Text(
            label, color = colors.textSecondary,
            style = AiTheme.type.caption
        )
        Surface(
            shape = RoundedCornerShape(AiRadius.sm), color = colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, colors.border), modifier = Modifier.fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.padding(start = AiSpacing.md, end = AiSpacing.xs),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Even when revealed, a long value is cut to one line with an ellipsis. The copy
                // button still copies all of it.
                Text(
                    display, style = AiTheme.type.code,
                    color = colors.textPrimary, modifier = Modifier.weight(1f).padding(vertical = AiSpacing.sm),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Unmasked fields get no toggle, since their display already equals the value.
                if (masked) {
                    IconButton(onClick = { revealed = !revealed }) {
                        Icon(
                            if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (revealed) "Hide value" else "Reveal value",
                            modifier = Modifier.size(15.dp),
                            tint = colors.textSecondary
                        )
                    }
                }
                // The button receives value rather than display, so copying a masked field puts
                // the real value on the clipboard.
                CopyValueIconButton(value)
            }
        }
    }
}

/*
 * Draws the editor's chrome: a scrollable tab bar, a toolbar with Save, three view toggles and a
 * path breadcrumb, a small bordered flag pill, and a status bar showing cursor position, save
 * state, size, language and encoding. Every composable is stateless apart from remembered values;
 * the caller passes in tabs, flags and text, and user actions go back out only through the
 * callback lambdas. `formatFileSize` feeds the status bar, and `languageColor` tints the tab dots,
 * the toolbar chip and the status-bar badge alike.
 */
package com.seldaro.ai.ui.screens.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.StatusDot
import com.seldaro.ai.ui.screens.languageColor
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/* Editor chrome — tab bar · toolbar · flag toggles · status bar. */

/** Format byte sizes into short whole-unit labels: "1 KB", "4 MB". */
fun formatFileSize(bytes: Int): String = when {
    // The MB test must come before the KB test or every large size would print in KB. Division is
    // integer, so values truncate rather than round: 1_572_864 gives "1 MB", 1536 gives "1 KB",
    // 1023 gives "1023 B".
    bytes >= 1_048_576 -> "${bytes / 1_048_576} MB"
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}

/* ─── Tab bar ────────────────────────────────────────────────────────────── */

@Composable
internal fun EditorTabBar(
    openTabs: List<EditorTab>,
    activeTabId: String?,
    onSelect: (String) -> Unit,
    onClose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette is read once and shared by the bar, every tab and every divider.
    val colors = AiTheme.colors
    // The horizontal scroll lets many tabs overflow sideways at their natural width instead of
    // being squeezed. The 36dp height matches the toolbar below.
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .horizontalScroll(rememberScrollState())
            .background(colors.panelAlt),
    ) {
        // Tabs are drawn in list order, and a divider follows each one, including the last.
        openTabs.forEach { tab ->
            val isActive = tab.id == activeTabId
            // The remember is keyed on the callback and the tab, so the same click lambda is
            // reused until one of them changes.
            val onSelectTap = remember(onSelect, tab) { { onSelect(tab.id) } }
            // The active tab takes the canvas color, so it stands out from the panelAlt strip
            // around it.
            Row(
                Modifier
                    .height(36.dp)
                    .background(if (isActive) colors.canvas else colors.panelAlt)
                    .seldaroPress(onClick = onSelectTap)
                    .padding(start = 10.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This 7dp dot carries the tab's language color.
                Box(Modifier.size(7.dp).clip(CircleShape).background(languageColor(tab.language)))
                Text(
                    tab.title,
                    style = if (isActive) AiTheme.type.bodyStrong else AiTheme.type.body,
                    color = if (isActive) colors.textPrimary else colors.textSecondary,
                    maxLines = 1,
                )
                // Dirty dot ↔ close-X swap: dirty shows a warning status dot
                // (no hit-target needed); when clean, the X is a 28dp
                // IconButton with a "Close <tab>" contentDescription.
                if (tab.isDirty) {
                    // A dirty tab shows only this dot and no close button, so it cannot be closed
                    // from the tab bar until it is clean again.
                    StatusDot(
                        status = AiStatus.Warning,
                        modifier = Modifier.semantics { contentDescription = "File has unsaved changes" },
                    )
                    // This spacer keeps the trailing gap close to what the close button would take
                    // up.
                    Spacer(Modifier.width(AiSpacing.xs))
                } else {
                    // The close lambda is remembered on the same keys as the select lambda, for
                    // the same reason.
                    IconButton(
                        onClick = remember(onClose, tab) { { onClose(tab.id) } },
                        modifier = Modifier.size(28.dp),
                    ) {
                        // The 12dp glyph sits inside the 28dp button, so the touch target stays
                        // larger than the icon. Its tint follows the active state.
                        Icon(
                            Icons.Default.Close,
                            contentDescription = "Close ${tab.title}",
                            tint = if (isActive) colors.textPrimary else colors.textSecondary,
                            modifier = Modifier.size(12.dp),
                        )
                    }
                }
            }
            // The 24dp divider is centered within the 36dp row.
            VerticalDivider(Modifier.height(24.dp).align(Alignment.CenterVertically), color = colors.borderSubtle)
        }
    }
}

/* ─── Toolbar ────────────────────────────────────────────────────────────── */

@Composable
internal fun EditorToolbar(
    activeTab: EditorTab?,
    isSaving: Boolean,
    showFind: Boolean,
    wordWrap: Boolean,
    showOutline: Boolean,
    onSave: () -> Unit,
    onToggleFind: () -> Unit,
    onToggleWrap: () -> Unit,
    onToggleOutline: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    Row(
        modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        // Save is enabled only when there is an active tab that is dirty. When `activeTab` is
        // null, `?.isDirty` yields null, `== true` is false, and the button stays disabled.
        // `isSaving` drives the loading state.
        PrimaryButton(
            text = "Save",
            onClick = onSave,
            modifier = Modifier.semantics { contentDescription = "Save file, Ctrl+S" },
            enabled = activeTab?.isDirty == true,
            loading = isSaving,
            leadingIcon = Icons.Default.Save,
            size = AiButtonSize.Compact,
        )
        // The arguments are, in order: label, icon, active flag, click callback and accessibility
        // label.
        ToolbarToggle("Find (Ctrl+F)", Icons.Default.Search, showFind, onToggleFind, "Toggle find bar, Ctrl+F")
        ToolbarToggle("Wrap", Icons.AutoMirrored.Filled.FormatAlignLeft, wordWrap, onToggleWrap, "Toggle word wrap")
        ToolbarToggle("Outline", Icons.Default.AccountTree, showOutline, onToggleOutline, "Toggle outline panel")
        // The weighted spacer pushes the breadcrumb and language chip to the right end of the bar.
        Spacer(Modifier.weight(1f))
        if (activeTab != null) {
            // Empty segments are dropped, and only the last three are kept. For example,
            // "/src/app/ui/Main.kt" splits into "", "src", "app", "ui", "Main.kt", filters to
            // four, then keeps "app", "ui", "Main.kt". An empty path yields no segments and draws
            // nothing.
            val parts = activeTab.fullPath.split("/").filter { it.isNotEmpty() }.takeLast(3)
            // A "›" separator goes before every segment except the first. Only the last segment,
            // the file name, uses the primary text color.
            parts.forEachIndexed { i, part ->
                if (i > 0) Text("›", style = AiTheme.type.caption, color = colors.textTertiary, modifier = Modifier.padding(horizontal = 2.dp))
                Text(
                    part,
                    style = AiTheme.type.caption,
                    color = if (i == parts.lastIndex) colors.textPrimary else colors.textSecondary,
                    maxLines = 1,
                )
            }
            // The chip appears only when the tab has a language.
            activeTab.language?.let { LanguageChip(it) }
        }
    }
}

/**
 * This emits a spacer and a surface as two siblings in the caller's Row, so the chip gets an extra
 * gap on top of the Row's own spacing. It uses a 15% tint of the language color as background and
 * the full color for the text.
 */
@Composable
private fun LanguageChip(language: String) {
    Spacer(Modifier.width(AiSpacing.sm))
    Surface(
        shape = RoundedCornerShape(AiRadius.xs),
        color = languageColor(language).copy(alpha = 0.15f),
    ) {
        Text(
            language,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
            style = AiTheme.type.caption,
            color = languageColor(language),
        )
    }
}

/**
 * This is a flat toolbar button with an icon and a caption. When active, it gets a 12% accent fill
 * and accent-colored content; when inactive, it is transparent with secondary text. The spoken
 * label is set on the whole Surface and defaults to the visible label.
 */
@Composable
private fun ToolbarToggle(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    active: Boolean,
    onClick: () -> Unit,
    a11yLabel: String = label,
) {
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.xs)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(28.dp)
            .semantics { contentDescription = a11yLabel },
        shape = shape,
        color = if (active) colors.accent.copy(alpha = 0.12f) else Color.Transparent,
    ) {
        Row(
            Modifier.padding(horizontal = AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // The icon has no description of its own, because the Surface's label already covers
            // the control.
            Icon(icon, null, Modifier.size(14.dp), tint = if (active) colors.accent else colors.textSecondary)
            Text(label, style = AiTheme.type.caption, color = if (active) colors.accent else colors.textSecondary)
        }
    }
}

/**
 * Tiny pill toggle with a bold label. The active state gets a light
 * accent fill and an accent border.
 */
@Composable
internal fun EditorFlagToggle(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    mono: Boolean = false,
    description: String? = label,
) {
    // This uses the same fill rule as ToolbarToggle, plus a hairline border that turns 40% accent
    // when active.
    val colors = AiTheme.colors
    val shape = RoundedCornerShape(AiRadius.xs)
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(24.dp)
            .semantics { description?.let { contentDescription = it } },
        shape = shape,
        color = if (active) colors.accent.copy(alpha = 0.12f) else Color.Transparent,
        border = BorderStroke(
            AiRadius.hairline,
            if (active) colors.accent.copy(alpha = 0.4f) else colors.border,
        ),
    ) {
        // `mono` switches to the code font. Either style is copied with a bold weight, so the
        // label is always bold.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 4.dp),
            style = (if (mono) AiTheme.type.codeSmall else AiTheme.type.caption)
                .copy(fontWeight = FontWeight.Bold),
            color = if (active) colors.accent else colors.textSecondary,
        )
    }
}

/* ─── Status bar ─────────────────────────────────────────────────────────── */

@Composable
internal fun EditorStatusBar(
    fieldValue: TextFieldValue,
    language: String?,
    sizeBytes: Int?,
    isDirty: Boolean,
    isSaving: Boolean,
    showSavedFlash: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = AiTheme.colors
    // Line/column of the cursor, rescanned only when the cursor offset or
    // the text changes.
    val cursorPos = remember(fieldValue.selection.start, fieldValue.text) {
        // The offset is clamped to the text length, so the scan below never indexes past the end
        // if the selection start runs beyond the text.
        val offset = fieldValue.selection.start.coerceAtMost(fieldValue.text.length)
        var ln = 1
        var lastNewline = -1
        // The loop counts newlines before the cursor and records the last one. For "ab\ncd" at
        // offset 4, the newline at index 2 gives ln = 2 and lastNewline = 2. The cost grows with
        // the cursor offset.
        for (i in 0 until offset) if (fieldValue.text[i] == '\n') { ln++; lastNewline = i }
        // Columns are 1-based. With no newline, lastNewline stays -1, so offset 0 gives Col 1. In
        // the example above, 4 - 2 gives Col 2. Only `selection.start` is used, whichever way the
        // selection runs.
        ln to (offset - lastNewline)
    }
    Row(
        modifier
            .fillMaxWidth()
            .height(24.dp)
            .background(colors.panelAlt)
            .padding(horizontal = AiSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        // The position is shown in the code font, with two spaces between its parts.
        Text(
            "Ln ${cursorPos.first}  Col ${cursorPos.second}",
            style = AiTheme.type.codeSmall,
            color = colors.textSecondary,
        )
        // State indicators — saving takes precedence over Saved/Modified
        // so an in-flight write always wins visually.
        if (isSaving) {
            // While a write is in flight, a pulsing info dot appears next to the text.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                StatusDot(status = AiStatus.Info, modifier = Modifier.size(6.dp), pulse = true)
                Text(
                    "Saving…",
                    style = AiTheme.type.caption,
                    color = colors.info.fg,
                    modifier = Modifier.semantics { contentDescription = "Saving file" },
                )
            }
        } else if (showSavedFlash) {
            // The check icon is decorative. The "Saved" text carries the spoken description.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                Icon(
                    Icons.Default.Check,
                    contentDescription = null,
                    tint = colors.success.fg,
                    modifier = Modifier.size(10.dp),
                )
                Text(
                    "Saved",
                    style = AiTheme.type.caption,
                    color = colors.success.fg,
                    modifier = Modifier.semantics { contentDescription = "File saved" },
                )
            }
        } else if (isDirty) {
            // "Modified" shows only when neither saving nor the saved flash is active, so a dirty
            // file reads as Saved while the flash lasts.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                StatusDot(
                    status = AiStatus.Warning,
                    modifier = Modifier
                        .size(6.dp)
                        .semantics { contentDescription = "File has unsaved changes" },
                )
                Text("Modified", style = AiTheme.type.caption, color = colors.warning.fg)
            }
        }
        // This spacer pushes size, language and encoding to the right edge.
        Spacer(Modifier.weight(1f))
        // With a null size, no size text appears at all.
        if (sizeBytes != null) {
            Text(formatFileSize(sizeBytes), style = AiTheme.type.codeSmall, color = colors.textTertiary)
        }
        if (language != null) {
            // This badge matches LanguageChip, except its background tint is 12% instead of 15%.
            Surface(shape = RoundedCornerShape(AiRadius.xs), color = languageColor(language).copy(alpha = 0.12f)) {
                Text(
                    language,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                    style = AiTheme.type.caption,
                    color = languageColor(language),
                )
            }
        }
        // The encoding label is a fixed string and is not read from the file.
        Text("UTF-8", style = AiTheme.type.codeSmall, color = colors.textTertiary)
    }
}

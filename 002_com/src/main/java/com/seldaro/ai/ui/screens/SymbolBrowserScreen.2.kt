/*
 * Renders one row of a file-structure outline: a kind badge, then either the entry's signature or
 * its kind and name, and a line-number chip when the entry has one. The row responds to presses
 * only when a callback is passed in; otherwise it is display-only.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.ui.components.SymbolKindBadge
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ui.component.premium.seldaroPress

/** A single symbol / outline entry row, with a kind badge and an optional line-number chip. */
@Composable
internal fun SymbolRow(symbol: FileStructureEntry, onClick: (() -> Unit)? = null) {
    // When onClick is null, an empty Modifier is chained in, so the row gets no press handling.
    // Because padding comes after the press modifier, the press covers the whole padded row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.seldaroPress(onClick = { onClick() }) else Modifier)
            .padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SymbolKindBadge(symbol.kind)
        // weight(1f) gives the text column the space left after the badge and the chip, so a long
        // signature is ellipsized rather than pushing the line-number chip off the row.
        Column(modifier = Modifier.weight(1f)) {
            // A null or empty signature falls back to kind plus name. A present signature replaces
            // both and is capped at two lines.
            if (!symbol.signature.isNullOrEmpty()) {
                Text(
                    symbol.signature,
                    style = AiTheme.type.code,
                    color = AiTheme.colors.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs), verticalAlignment = Alignment.Top) {
                    Text(symbol.kind, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
                    Text(symbol.name, style = AiTheme.type.code, color = AiTheme.colors.textPrimary)
                }
            }
        }
        // The chip appears only when lineNumber is non-null; for example, a lineNumber of 42 shows
        // the text "42".
        symbol.lineNumber?.let { ln ->
            Surface(shape = RoundedCornerShape(AiRadius.xs), color = AiTheme.colors.panelAlt) {
                Text(
                    ln.toString(),
                    style = AiTheme.type.mono,
                    color = AiTheme.colors.textSecondary,
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/*
 * Renders one code chunk as a row: a header line with a kind badge, the optional name and a
 * trailing badge, above a full-width bordered panel. The three chunkRow helper composables fill
 * those surfaces and are each given the chunk. Only the layout, shapes and colours are set here.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.BorderStroke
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
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.ui.theme.AiPalette
import com.seldaro.ai.ui.theme.AiRadius
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

@Composable
private fun ChunkRow(chunk: CodeChunk) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = AiSpacing.lg, vertical = AiSpacing.sm),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kind badge, tinted with the kind's colour.
            val kindIdentity = AiPalette.symbolKind(chunk.kind)
            // The surface uses the kind's colour at 14% opacity, while the helper gets the
            // full-strength colour.
            Surface(shape = RoundedCornerShape(AiRadius.xs), color = kindIdentity.copy(alpha = 0.14f)) {
                chunkRowKindContent(chunk, kindIdentity)
            }
            // When the name is null, no Text is emitted and nothing takes the spare width, so the
            // trailing badge sits right after the kind badge.
            chunk.name?.let {
                // weight(1f) gives the name the leftover width and pushes the trailing badge to
                // the row's end; one line with an ellipsis keeps long names from wrapping.
                Text(it, color = AiTheme.colors.textPrimary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = AiTheme.type.code,
                    modifier = Modifier.weight(1f))
            }
            Surface(shape = RoundedCornerShape(AiRadius.xs), color = AiTheme.colors.panelAlt) {
                chunkRowTrailingContent(chunk)
            }
        }
        // Spans the column's full width whatever the helper puts inside.
        Surface(
            shape = RoundedCornerShape(AiRadius.sm), color = AiTheme.colors.panelAlt,
            border = BorderStroke(AiRadius.hairline, AiTheme.colors.borderSubtle),
            modifier = Modifier.fillMaxWidth()
        ) {
            chunkRowOuterContent(chunk)
        }
    }
}

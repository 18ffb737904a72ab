/*
 * Draws one symbol search result for a lazy list: the item at the index is cast to a symbol result
 * and shown as a clickable row that opens its file at its line, followed by a divider inset 16 dp
 * on each side.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.model.SymbolSearchResult

/** One symbol search result row followed by an inset divider. */
internal class SymbolResultItemContent(
    private val items: List<Any?>,
    private val onOpenResult: (String, Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val sym = items[index] as SymbolSearchResult
        // Keyed on callback and symbol, so the lambda is reused across recompositions until either
        // changes.
        val onClick = remember(onOpenResult, sym) {
            {
                onOpenResult(
                    sym.fullPath,
                    sym.lineNumber,
                )
            }
        }
        SymbolResultRow(
            sym,
            onClick,
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
        )
    }
}

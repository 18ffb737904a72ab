/*
 * Draws one hybrid search result for a lazy list: the item at the index becomes a row, built with
 * the current query and semantic mode, followed by an inset divider. Reading both states here
 * recomposes the item when either changes.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.indexer.HybridSearchResult

/** One hybrid search result row followed by an inset divider. */
internal class HybridResultItemContent(
    private val items: List<Any?>,
    private val onOpenResult: (String, Int) -> Unit,
    private val queryDelegate: State<String>,
    private val semanticProviderDelegate: State<Any?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the item at this index is not a HybridSearchResult.
        val result = items[index] as HybridSearchResult
        val query = queryDelegate.value
        // Any non-null provider value turns semantic mode on.
        val semanticMode = semanticProviderDelegate.value != null
        // Keyed on callback and result, so the click lambda survives recomposition until one of
        // them changes.
        val onClick = remember(onOpenResult, result) {
            {
                onOpenResult(
                    result.fullPath,
                    result.startLine
                )
            }
        }
        HybridResultRow(
            result,
            query,
            semanticMode,
            onClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(
                horizontal = 16.dp
            )
        )
    }
}

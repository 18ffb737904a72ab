/*
 * Scrolls so the item at safeIndex is on screen, leaving the position alone when there are no
 * results or that item already shows.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.seldaro.ai.commands.PaletteCommand

suspend fun scrollToSafeIndex(
    listState: LazyListState,
    safeIndex: Int,
    results: State<List<PaletteCommand>>,
) {
    if (results.value.isEmpty()) {
        return
    }

    // Only items in the current layout count as visible.
    val visible = listState.layoutInfo.visibleItemsInfo
    val isVisible = visible.any { it.index == safeIndex }

    if (!isVisible) {
        listState.scrollToItem(safeIndex)
    }
}

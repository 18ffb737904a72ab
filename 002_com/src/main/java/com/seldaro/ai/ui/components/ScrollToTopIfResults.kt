/*
 * Jumps the list back to its first item when there is at least one result.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.seldaro.ai.commands.PaletteCommand

suspend fun scrollToTopIfResults(
    listState: LazyListState,
    results: State<List<PaletteCommand>>,
) {
    if (results.value.isNotEmpty()) {
        listState.scrollToItem(0)
    }
}

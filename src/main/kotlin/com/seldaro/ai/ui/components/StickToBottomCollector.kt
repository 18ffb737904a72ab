/*
 * Flow collector that refreshes a stick-to-bottom flag from the list's current position whenever
 * anything is emitted.
 */
package com.seldaro.ai.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomCollector(
    private val listState: LazyListState,
    private val stickToBottomState: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored; each emission only triggers a re-check of the position.
     */
    override suspend fun emit(value: Boolean) {
        stickToBottomState.value = listState.isViewingLastItem()
    }
}

/*
 * Collector wrapper that forwards false to the downstream collector and drops true.
 */
package com.seldaro.ai.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * True values are discarded without suspending, so downstream never sees them.
     */
    override suspend fun emit(value: Boolean) {
        // Passes on only false values.
        if (!value) downstream.emit(value)
    }
}

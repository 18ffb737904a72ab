/*
 * Flow wrapper that passes only false upstream values to whoever collects it.
 */
package com.seldaro.ai.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StickToBottomFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    /**
     * Each collect call collects upstream anew through a fresh filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(StickToBottomFilterCollector(collector))
    }
}

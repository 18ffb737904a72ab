/*
 * Builds a suspend block with a CoroutineScope receiver that calls refreshAll with the five given
 * state holders; building it runs nothing until a coroutine invokes it.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.AIClientStatus
import kotlinx.coroutines.CoroutineScope

internal fun refreshAllFirst(detector: AIClientDetector,
    loading: MutableState<Boolean>,
    errorBanner: MutableState<String>,
    statuses: MutableState<List<AIClientStatus>>,
    lastScanAt: MutableState<Long>): suspend CoroutineScope.() -> Unit = {
  refreshAll(detector, loading, errorBanner, statuses, lastScanAt)
}

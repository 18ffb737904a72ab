/*
 * Logs a predict flow's completion cause at debug level, and stays silent when the flow finished
 * normally.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.flow.FlowCollector

internal fun FlowCollector<EngineToken>.logPredictCompletion(cause: Throwable?) {
    if (cause != null) {
        Logger.d("EngineClient", "predict flow completed with cause: ${cause::class.simpleName}: ${cause.message}")
    }
}

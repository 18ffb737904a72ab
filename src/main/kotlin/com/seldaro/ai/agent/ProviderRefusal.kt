package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred

/**
 * A provider ended the stream with one of the refusal `finish_reason` values
 * ([ProviderRefusals.finishReasons]), so no model ran.
 */
@StabilityInferred(parameters = 1)
data class ProviderRefusal(
    /** The provider's own `finish_reason`, kept verbatim. */
    val finishReason: String,
    /** What the field actually means for the user. */
    val label: String,
    /** The next move for the operator. */
    val remedy: String,
    /** Provider-supplied explanation, trimmed and truncated; empty when the response carried no text. */
    val providerText: String,
)

/*
 * Records a tool call's index, its result text and optional verify summary.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolCallData

data class ToolExecution(
    val index: Int,
    val call: ToolCallData,
    val result: String,
    val verifySummary: String?
)

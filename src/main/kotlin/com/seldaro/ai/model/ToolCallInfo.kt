/*
 * Describes one tool invocation; without explicit values it gets a random UUID id, starts PENDING
 * and has no result.
 */
package com.seldaro.ai.model

import kotlin.uuid.Uuid

data class ToolCallInfo(
    val id: String = Uuid.random().toString(),
    val name: String,
    val arguments: Map<String, String>,
    val status: ToolCallStatus = ToolCallStatus.PENDING,
    val result: String? = null
)

/*
 * Holds one chat message as an immutable value; callers must give role and content, while every
 * other field has a default.
 */
package com.seldaro.ai.model

import com.seldaro.ai.ai.GeneratedMedia
import com.seldaro.ai.ai.MediaAttachment
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * The id is a fresh random UUID string for each construction, but copy() keeps the existing one.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class)
data class AgentMessage(
    val id: String = Uuid.random().toString(),
    val role: MessageRole,
    val content: String,
    val toolCalls: List<ToolCallInfo> = emptyList(),
    val toolName: String? = null,
    val images: List<MessageImage> = emptyList(),
    val attachments: List<MediaAttachment> = emptyList(),
    val generatedMedia: List<GeneratedMedia> = emptyList(),
    val timestamp: Instant = Clock.System.now(),
    val grounding: GroundingCitation? = null,
)

package com.seldaro.ai.agent

import com.seldaro.ai.model.AgentMessage

/**
 * Receives a checkpoint of a session's transcript.
 */
interface TranscriptCheckpointSink {
    /**
     * Suspending, so callers must invoke it from a coroutine.
     */
    suspend fun checkpoint(seq: Long, messages: List<AgentMessage>)
}

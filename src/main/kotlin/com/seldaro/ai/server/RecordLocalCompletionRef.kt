package com.seldaro.ai.server

/** Forwards token accounting for a completed request to [LocalApiServer.recordLocalCompletion]. */
private class RecordLocalCompletionRef(private val server: LocalApiServer) :
    suspend (String, Long, Long) -> Unit {
    /**
     * The arguments are passed through in the same order, and no counts are checked or adjusted.
     */
    override suspend fun invoke(modelId: String, promptTokens: Long, completionTokens: Long) =
        server.recordLocalCompletion(modelId, promptTokens, completionTokens)
}

package com.seldaro.ai.agent

// Reads a staged file's contents (thin wrapper over the staging interceptor).
class StagedReader(private val stagingInterceptor: EditStagingInterceptor) {
    /**
     * The path is passed through unchanged; failures come from readStaged.
     */
    suspend operator fun invoke(path: String): String? = stagingInterceptor.readStaged(path)
}

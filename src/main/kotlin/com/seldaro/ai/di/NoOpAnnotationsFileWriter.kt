package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileWriter

/**
 * No-op [AnnotationsFileWriter].
 */
internal object NoOpAnnotationsFileWriter : AnnotationsFileWriter {
    /**
     * Returns normally, so callers see success though nothing is stored.
     */
    override suspend fun write(content: String) {
        // Intentionally blank - the content is discarded.
    }
}

package com.seldaro.ai.di

import com.seldaro.ai.agent.AnnotationsFileReader

/**
 * [AnnotationsFileReader] that always returns null.
 */
internal object NullAnnotationsFileReader : AnnotationsFileReader {
    /**
     * Every call yields null, never an empty string; nothing is read.
     */
    override suspend fun read(): String? = null
}

package com.seldaro.ai.di

import com.seldaro.ai.agent.HooksFileReader

/**
 * [HooksFileReader] that always returns null.
 */
internal object NullHooksFileReader : HooksFileReader {
    /**
     * Every call yields null, never an empty string; nothing is read.
     */
    override suspend fun read(): String? = null
}

package com.seldaro.ai.agent

/**
 * Platform abstraction for reading the hooks file.
 */
interface HooksFileReader {
    /** Returns the raw content of the hooks file, or null if there is none. */
    suspend fun read(): String?
}

/*
 * Declares suspending read and write hooks for the annotations file, plus the counts a load
 * returns.
 */
package com.seldaro.ai.agent

/** Platform abstraction for reading the annotations file. */
interface AnnotationsFileReader {
    /** Returns the raw content of the annotations file, or null if there is none. */
    suspend fun read(): String?
}

/** Platform abstraction for writing the annotations file. */
interface AnnotationsFileWriter {
    /**
     * Receives the file's whole new content.
     */
    suspend fun write(content: String)
}

/** Outcome of [AnnotationsService.load]: entries read and files that failed to parse. */
data class LoadResult(val loaded: Int, val errors: Int)

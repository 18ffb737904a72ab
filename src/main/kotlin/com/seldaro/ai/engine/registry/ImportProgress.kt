package com.seldaro.ai.engine.registry

/**
 * Phase-tagged import progress.
 *
 * [Done]`.alreadyRegistered = true` marks a model that was already present.
 */
sealed interface ImportProgress {
    /** Inspecting the source at [path]. */
    data class Inspecting(val path: String) : ImportProgress

    /** Copying the source: bytes copied so far out of the total. */
    data class Copying(val bytesDone: Long, val bytesTotal: Long, val file: String? = null) : ImportProgress

    /** Hashing: bytes hashed so far out of the total. */
    data class Hashing(val bytesDone: Long, val bytesTotal: Long, val file: String? = null) : ImportProgress

    /** The record has been registered. */
    data class Registered(val record: LocalModelRecord) : ImportProgress

    /** Promoting the stored copy into the store. */
    data object Promoting : ImportProgress

    /** Terminal: the import succeeded. */
    data class Done(val record: LocalModelRecord, val alreadyRegistered: Boolean = false) : ImportProgress

    /** Terminal: the import failed. */
    data class Failed(
        val code: String,
        val message: String,
        val hint: String? = null,
        val details: Map<String, String> = emptyMap(),
    ) : ImportProgress

    /**
     * Only Done and Failed end an import; Registered, Promoting and the progress phases are
     * intermediate, so a consumer waiting for the outcome must keep collecting until this is true.
     */
    val isTerminal: Boolean get() = this is Done || this is Failed
}

package com.seldaro.ai.engine.registry

/** The outcome of removing a model from the registry. */
sealed interface RemoveResult {
    data class Removed(
        val id: String,
        /** The location the model had. */
        val location: ModelLocation,
        val userFilesKept: Boolean,
    ) : RemoveResult

    /**
     * No model is registered under this id, so nothing was removed and there was no cleanup to
     * fail.
     */
    data class NotFound(val id: String) : RemoveResult

    /** Cleanup failed; [leftovers] lists what could not be removed. */
    data class Failed(val id: String, val code: String, val message: String, val leftovers: List<String> = emptyList()) : RemoveResult
}

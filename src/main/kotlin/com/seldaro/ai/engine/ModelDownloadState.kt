package com.seldaro.ai.engine

/**
 * Model download lifecycle with byte-level progress:
 *  - [Idle]         — nothing yet; a download can be started.
 *  - [Checking]     — preparing the download.
 *  - [Downloading]  — byte progress and ETA.
 *  - [Extracting]   — unpacking the downloaded model.
 *  - [Verifying]    — verifying the extracted model.
 *  - [Ready]        — verified and usable.
 *  - [Error]        — typed failure with a user-facing message.
 */
sealed class ModelDownloadState {
    /** Nothing downloaded yet; a download can be started. */
    data object Idle : ModelDownloadState()

    /** Preparing the download. */
    data object Checking : ModelDownloadState()

    /**
     * Byte progress. [etaMs] is estimated milliseconds remaining, or -1 if unknown.
     */
    data class Downloading(
        val progress: Float,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val etaMs: Long = -1L,
    ) : ModelDownloadState()

    /** Downloaded; unpacking the model. */
    data object Extracting : ModelDownloadState()

    /** Extracted; verifying the model. */
    data object Verifying : ModelDownloadState()

    /** Verified and usable. */
    data object Ready : ModelDownloadState()

    /** A typed failure with a user-facing [message]. */
    data class Error(val message: String, val cause: DownloadFailure = DownloadFailure.Transport) :
        ModelDownloadState()
}

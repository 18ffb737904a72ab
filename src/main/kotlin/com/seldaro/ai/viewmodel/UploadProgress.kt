package com.seldaro.ai.viewmodel

/**
 * One in-flight upload, in progress-display units: the file, whether it is
 * being hashed or uploaded, and the bytes done out of the total.
 */
data class UploadProgress(
    val fileName: String,
    val phase: Phase,
    val bytesDone: Long,
    val bytesTotal: Long,
) {
    /**
     * Says which step bytesDone and bytesTotal are counting.
     */
    enum class Phase { HASHING, UPLOADING }
}

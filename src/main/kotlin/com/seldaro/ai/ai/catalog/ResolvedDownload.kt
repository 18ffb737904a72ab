package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense

/**
 * One concrete file a [ModelSource] resolved an entry to: where to fetch it, how large it is and
 * the SHA-256 its publisher declares (null when none is published).
 */
data class ResolvedDownload(
    val modelId: String,
    val urls: List<String>,
    val sizeBytes: Long,
    val sha256: String?,
    val license: ModelLicense,
    /** The file's path inside its repository; blank when the source has none. */
    val filePath: String = "",
    val quantization: String? = null,
    val minRamGB: Double = 0.0,
)

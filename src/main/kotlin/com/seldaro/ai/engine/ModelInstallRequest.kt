package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask

/** Everything needed to install one model. Only data. */
data class ModelInstallRequest(
    val modelId: String,
    val displayName: String,
    val task: ModelTask,
    val urls: List<String>,
    val sizeBytes: Long,
    val sha256: String?,
    val format: WeightFormat,
    val integrityPolicy: IntegrityPolicy = IntegrityPolicy.REQUIRED,
    val license: ModelLicense,
    val licenseSource: LicenseProvenance,
    val sourceId: String,
    val sourceUrl: String? = null,
    val quantization: String? = null,
    val licenseAcceptedAtEpochMs: Long? = null,
    val headers: Map<String, String> = emptyMap(),
    val siblingProbes: List<String> = emptyList(),
)

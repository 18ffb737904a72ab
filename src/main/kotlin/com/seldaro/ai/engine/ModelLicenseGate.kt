package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense

/** Result of the install-time license decision for a catalog entry. */
data class ModelLicenseGate(
    val entry: ModelCatalogEntry,
    val license: ModelLicense,
    val rememberable: Boolean,
)

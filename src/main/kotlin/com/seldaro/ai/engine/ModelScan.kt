/*
 * Pairs the installs found by a model scan with quarantined models.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.engine.registry.QuarantinedModel

data class ModelScan(
    val installs: List<ScannedInstall>,
    val quarantined: List<QuarantinedModel>,
)

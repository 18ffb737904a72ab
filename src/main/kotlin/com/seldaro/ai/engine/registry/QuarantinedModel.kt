/*
 * Records a quarantined model's id, where it was moved, and why.
 */
package com.seldaro.ai.engine.registry

data class QuarantinedModel(
    val id: String,
    val movedTo: String,
    val reason: String,
)

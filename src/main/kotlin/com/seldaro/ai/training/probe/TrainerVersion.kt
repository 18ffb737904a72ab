package com.seldaro.ai.training.probe

/** Result of a successful capability probe. */
data class TrainerVersion(
    val trainerVersion: String,
    val protocol: Int,
    val specRevision: Int?,
    val python: String?,
)

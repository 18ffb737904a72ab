package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

/**
 * The verification recipe — what counts as "checked work."
 */
@Serializable
data class VerificationRecipe(
    val selfVerify: Boolean = true,
    val requireCleanExit: Boolean = false
)

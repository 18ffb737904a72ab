package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One user-registered training target: a name, an endpoint, and the key of
 * the credential bucket that holds its token. The token itself is not part
 * of this object.
 */
@Serializable
data class TrainingTarget(
    val name: String,
    val endpoint: String,
    /** Credential bucket key, `training_target_token_<name>` by default. */
    @SerialName("credential_key")
    val credentialKey: String = TrainingTargets.credentialKeyFor(name),
)

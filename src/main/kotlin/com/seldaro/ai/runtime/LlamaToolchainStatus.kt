/*
 * Closed set of provisioner states; being sealed, a `when` over Absent, Provisioning, Ready and
 * Failed is exhaustive without an else branch.
 */
package com.seldaro.ai.runtime

import com.seldaro.ai.training.ProvisionProgress

/** Observable state of the provisioner. */
sealed interface LlamaToolchainStatus {
    data object Absent : LlamaToolchainStatus
    /**
     * Progress defaults to null, so this state can be emitted before the first progress value
     * arrives.
     */
    data class Provisioning(val progress: ProvisionProgress? = null) : LlamaToolchainStatus
    data class Ready(
        val tag: String,
        val variant: String,
        val device: String?,
        val verified: Boolean,
    ) : LlamaToolchainStatus
    data class Failed(val code: String, val message: String) : LlamaToolchainStatus
}

/*
 * Decides whether a backend, objective and adapter combination passed verification by walking
 * nested maps from backend to objective to ObjectiveMethods. check stops at the first missing
 * level and gives a reason, while allows keeps only the flag.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/** The verified training-method matrix. */
@Serializable(with = MethodMatrixSerializer::class)
data class MethodMatrix(val backends: Map<String, Map<String, ObjectiveMethods>> = emptyMap()) {
    fun check(backend: String, objective: String, adapter: String): MethodCheck {
        val objectives = backends[backend]
            ?: return MethodCheck(false, "no training method was verified on backend $backend on this host")
        val methods = objectives[objective]
            ?: return MethodCheck(false, "$objective was not verified on $backend on this host")
        // Only an explicit true entry allows the method. A false or absent adapter blocks it with
        // the stored reason, or a generic one if none is stored, and keeps the experimental flag.
        return if (methods.adapters[adapter] == true) {
            MethodCheck(true, experimental = methods.experimental)
        } else {
            MethodCheck(
                allowed = false,
                reason = methods.reasons[adapter]
                    ?: "the $objective/$adapter micro-train did not pass on $backend on this host",
                experimental = methods.experimental,
            )
        }
    }

    fun allows(backend: String, objective: String, adapter: String): Boolean =
        check(backend, objective, adapter).allowed
}

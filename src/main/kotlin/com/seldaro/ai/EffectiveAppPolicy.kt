/*
 * One resolved policy holding a minimum version, optional recommended version, agent-execution
 * switch and notice, with fromRemote recording whether it came from remote data.
 */
package com.seldaro.ai

/**
 * Remote app policy layered on top of compiled identity.
 */
data class EffectiveAppPolicy(
    val minVersion: String,
    val recommendedVersion: String?,
    val agentExecutionEnabled: Boolean,
    val notice: String?,
    val fromRemote: Boolean,
) {
    companion object {
        /**
         * Default with no remote data: minimum "0.0.0" and agent execution enabled.
         */
        val COMPILED_IN: EffectiveAppPolicy = EffectiveAppPolicy(
            minVersion = "0.0.0",
            recommendedVersion = SeldaroAiIdentity.RECOMMENDED_VERSION,
            agentExecutionEnabled = true,
            notice = null,
            fromRemote = false,
        )
    }
}

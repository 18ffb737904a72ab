/*
 * Serializable root of a hooks file; a missing hook list decodes as empty.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class HooksFile(
    val hooks: List<HookConfig> = emptyList(),
)

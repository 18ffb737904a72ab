/*
 * Serializable request body that carries a list of local model records under the key models.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.registry.LocalModelRecord
import kotlinx.serialization.Serializable

@Serializable
internal data class LocalModelsBody(val models: List<LocalModelRecord>)

/*
 * Immutable catalog screen snapshot; its defaults mean idle, access not yet known, no models and
 * no error.
 */
package com.seldaro.ai.admin

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

data class GatewayCatalogState(
    val loading: Boolean = false,
    val access: CatalogAccess = CatalogAccess.Unknown,
    val models: List<AiGatewayModel> = emptyList(),
    val error: String? = null,
)

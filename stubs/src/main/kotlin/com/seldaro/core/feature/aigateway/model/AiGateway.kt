// Stand-in for the maker's SDK AI gateway models (com.seldaro:core), as the server sends them.
package com.seldaro.core.feature.aigateway.model

import kotlinx.serialization.Serializable

@Serializable
data class AiOrgPolicy(
    val providerAllowlist: List<String>? = null,
    val modelAllowlist: List<String>? = null,
    val localOnlyMode: Boolean = false,
    val businessId: String? = null,
    val byokRequired: Boolean = false,
    val redactionRequired: Boolean = false,
    val retentionDays: Int? = null,
    val maxMonthlyTokens: Long? = null,
    val perUserDailyTokens: Long? = null,
)

@Serializable
data class AiGatewayModel(
    val modelId: String = "",
    val displayName: String = "",
    val vendor: String = "",
    val contextWindowTokens: Int = 0,
    val supportsTools: Boolean = false,
    val supportsVision: Boolean = false,
    val enabled: Boolean = true,
)

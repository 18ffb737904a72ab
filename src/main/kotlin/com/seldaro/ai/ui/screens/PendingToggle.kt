package com.seldaro.ai.ui.screens

import com.seldaro.core.feature.aigateway.model.AiGatewayModel

/** A model together with the toggle state it is pending to be switched to. */
internal data class PendingToggle(
    val model: AiGatewayModel,
    val target: Boolean,
)

package com.seldaro.ai.auth

/**
 * Feature-catalog key the subscription gate is read from.
 */
const val SUBSCRIPTION_GATE_FLAG_KEY: String = "ai_subscription_gate"

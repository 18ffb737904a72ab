package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

/** Plan tiers the billing service reports. */
@Serializable
enum class SubscriptionTier(val displayName: String) { FREE("Free"), PRO("Pro"), TEAM("Team") }

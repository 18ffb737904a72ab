package com.seldaro.ai.marketplace

/** The kind of item a marketplace template installs. */
enum class MarketplaceKind(val wire: String) { Agent("agent"), Pack("pack") }

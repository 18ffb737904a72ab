package com.seldaro.ai.mcp

/** A minted [Handoff] together with its URI. */
data class HandoffMinted(val handoff: Handoff, val uri: String)

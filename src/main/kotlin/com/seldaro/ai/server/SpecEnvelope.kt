package com.seldaro.ai.server

import kotlinx.serialization.json.JsonElement

/**
 * A decoded request body: the spec text alongside the body's raw JSON members.
 */
internal class SpecEnvelope(val specText: String, val members: Map<String, JsonElement>)

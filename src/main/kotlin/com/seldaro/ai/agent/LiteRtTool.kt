package com.seldaro.ai.agent

import kotlinx.serialization.json.JsonObject

/** A tool as advertised to an on-device runtime: its name and input schema. */
data class LiteRtTool(val name: String, val inputSchema: JsonObject)

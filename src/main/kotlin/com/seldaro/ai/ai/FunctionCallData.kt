package com.seldaro.ai.ai

import kotlinx.serialization.json.JsonObject

/** Function call name and its arguments. */
data class FunctionCallData(val name: String, val arguments: JsonObject = JsonObject(emptyMap()))

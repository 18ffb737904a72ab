/*
 * Parses JSON text into a tree, giving null instead of throwing on failure.
 */
package com.seldaro.ai.training.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

internal fun Json.parseToJsonElementOrNull(text: String): JsonElement? =
    runCatching { parseToJsonElement(text) }.getOrNull()

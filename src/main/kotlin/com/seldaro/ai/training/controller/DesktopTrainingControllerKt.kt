/*
 * Builds a copy of a JSON object minus its top-level null-valued keys.
 */
package com.seldaro.ai.training.controller

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

fun JsonObject.withoutNulls(): JsonObject = JsonObject(filterValues { it !is JsonNull })

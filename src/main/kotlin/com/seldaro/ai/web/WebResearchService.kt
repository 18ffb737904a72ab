package com.seldaro.ai.web

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Maps JSON null to null rather than to the text "null" that content gives.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content

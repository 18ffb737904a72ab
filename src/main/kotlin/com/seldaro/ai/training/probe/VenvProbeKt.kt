package com.seldaro.ai.training.probe

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Keep at most this many trailing stderr characters in errors. */
const val STDERR_TAIL_CHARS = 4000

/** The string value of a JSON primitive, or null (JSON null / missing). */
fun JsonElement?.primitiveContent(): String? =
  (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

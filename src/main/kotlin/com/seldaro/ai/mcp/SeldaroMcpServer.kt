package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * These return null instead of throwing when the element has another JSON type.
 */
internal val JsonElement.jsonObjectOrNull: JsonObject? get() = try { jsonObject } catch (e: Exception) { null }
internal val JsonElement.jsonArrayOrNull: JsonArray? get() = try { jsonArray } catch (e: Exception) { null }

/*
 * Handles one parsed streaming chat chunk by passing the first choice's text delta to onText and,
 * once that choice carries a finish_reason, setting the shared finished flag; it returns true in
 * every case.
 */
package com.seldaro.ai.training.inference

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

private suspend fun streamChatEnded(
    chunk: JsonObject,
    onText: suspend (String) -> Unit,
    finished: Ref.BooleanRef,
): Boolean {
    val choice = (chunk["choices"] as? JsonArray)?.firstOrNull() as? JsonObject
    val delta = choice?.get("delta") as? JsonObject
    ((delta?.get("content") as? JsonPrimitive)?.contentOrNull)?.let {
        if (it.isNotEmpty()) onText(it)
    }
    // Any non-null finish_reason string sets the flag, and nothing here ever clears it again.
    if ((choice?.get("finish_reason") as? JsonPrimitive)?.contentOrNull != null) finished.element = true
    return true
}

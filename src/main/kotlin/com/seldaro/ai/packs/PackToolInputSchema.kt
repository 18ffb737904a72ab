/*
 * Turns a tool spec's path, query and body parameters into one flat JSON object schema, with a
 * property for each parameter and a list of the required names.
 */
package com.seldaro.ai.packs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Builds a JSON-schema object describing the spec's path, query and body params. */
fun PackToolSpec.toInputSchema(): JsonObject = buildJsonObject {
    put("type", "object")
    putJsonObject("properties") {
        // If two lists share a name, the later parameter's entry replaces the earlier one.
        for (p in pathParams + queryParams + bodyParams) {
            putJsonObject(p.name) {
                // A blank type falls back to "string".
                put("type", p.type.ifBlank { "string" })
                if (p.description.isNotBlank()) put("description", p.description)
            }
        }
    }
    // Names appear in path, query, body order, so a shared name can be listed twice.
    putJsonArray("required") {
        (pathParams + queryParams + bodyParams).filter { it.required }.forEach { add(it.name) }
    }
}

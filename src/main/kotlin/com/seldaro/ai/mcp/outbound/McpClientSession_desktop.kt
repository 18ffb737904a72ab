/*
 * Supplies the desktop pieces for outbound MCP client sessions. One helper turns JSON tool
 * arguments into plain Kotlin maps, and another turns a tool schema into a JsonObject. An HTTP
 * client is built with SSE support and timeouts taken from McpClientDeps. The session factory
 * hands those same deps to the desktop implementation.
 */
package com.seldaro.ai.mcp.outbound

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.sse.SSE
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Primitives become their typed values, so 42 stays a number, true a boolean and JsonNull null;
 * nested objects and arrays stay JsonElement.
 */
internal fun JsonObject.toPlainMap(): Map<String, Any?> =
    mapValues { (_, element) ->
        when {
            // JsonNull is itself a JsonPrimitive, so without this branch it would fall through and
            // come back as the string "null".
            element is JsonNull -> null
            // Quoted values are tested first, so "42" or "true" sent as strings stay strings.
            element is JsonPrimitive && element.isString -> element.content
            // The order matters: 42 gives Long 42, while 1.5 fails longOrNull and gives Double
            // 1.5.
            element is JsonPrimitive ->
                element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
            else -> element
        }
    }

// Accepts null, an already-built JsonObject, or a ToolSchema; anything that fails to encode yields an empty object.
internal fun toJsonObject(schema: Any?): JsonObject =
    when (schema) {
        null -> JsonObject(emptyMap())
        is JsonObject -> schema
        else -> runCatching<JsonObject> {
            // A failed cast to ToolSchema or a failed encode is caught by runCatching and falls
            // back to the empty object.
            Json.encodeToJsonElement(
                ToolSchema.serializer(),
                schema as ToolSchema,
            ).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))
    }

fun outboundHttpClient(deps: McpClientDeps): HttpClient = HttpClient(Java) {
    install(SSE)
    install(HttpTimeout) {
        // The whole request and each socket wait share the call timeout, and only connecting has
        // its own limit.
        requestTimeoutMillis = deps.callTimeoutMs
        connectTimeoutMillis = deps.connectTimeoutMs
        socketTimeoutMillis = deps.callTimeoutMs
    }
    // A redirect response is returned as it is, without being followed.
    followRedirects = false
}

/**
 * The return type is nullable, but this always returns a new desktop factory.
 */
internal fun createMcpClientSessionFactory(deps: McpClientDeps): McpClientSessionFactory? =
    DesktopMcpClientSessionFactory(deps)

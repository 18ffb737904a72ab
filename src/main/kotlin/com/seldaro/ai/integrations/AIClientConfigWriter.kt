/*
 * Builds the Seldaro AI server entry for a client and hands it to McpClientWriter, which writes it
 * into the file named by the client's profile; the entry's shape follows the profile's transport.
 * The registration check reads the same parent key back and looks for the shared entry key.
 */
package com.seldaro.ai.integrations

import com.seldaro.ai.mcp.McpClientProfiles
import com.seldaro.ai.mcp.McpClientWriter
import com.seldaro.ai.mcp.McpMergeStrategy
import com.seldaro.ai.mcp.McpTransport
import com.seldaro.ai.mcp.parentKeyFor
import com.seldaro.ai.mcp.parseAsObjectOrEmpty
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Writes the Seldaro AI server entry into an AI client's MCP configuration file. */
internal interface AIClientConfigWriter {
    suspend fun register(client: AIClient, bearerToken: String, mcpUrl: String, exePath: String?): RegisterResult
}

internal fun createAIClientConfigWriter(): AIClientConfigWriter = DesktopAIClientConfigWriter(McpClientWriter())

private class DesktopAIClientConfigWriter(private val writer: McpClientWriter) : AIClientConfigWriter {
    override suspend fun register(client: AIClient, bearerToken: String, mcpUrl: String, exePath: String?): RegisterResult {
        // A client without a known profile is refused before any file is touched.
        val profile = client.profile() ?: return RegisterResult.UnsupportedOnPlatform
        // Stdio clients launch the app with --mcp-stdio and pass the token in its environment;
        // HTTP clients reach the running server with the token as a bearer header.
        val entry = if (profile.transport == McpTransport.STDIO) {
            // A stdio entry cannot start without a launcher path, so a missing or blank one fails
            // here instead of being written.
            if (exePath.isNullOrBlank()) return RegisterResult.Failure("No app launcher found for ${client.displayName}.")
            buildJsonObject {
                put("command", exePath)
                put("args", JsonArray(listOf(JsonPrimitive("--mcp-stdio"))))
                put("env", buildJsonObject { put("SELDARO_MCP_TOKEN", bearerToken) })
            }
        } else {
            buildJsonObject {
                // Only profiles with the Claude Code merge shape get an explicit "sse" type field.
                if (profile.mergeStrategy == McpMergeStrategy.CLAUDE_CODE_SHAPE) put("type", "sse")
                put("url", mcpUrl)
                put("headers", buildJsonObject { put("Authorization", "Bearer $bearerToken") })
            }
        }
        // On success the write result's text and the profile's restart hint go back to the caller;
        // a failure with no message gets a generic one.
        return writer.write(profile, entry).fold(
            onSuccess = { RegisterResult.Success(it.toString(), profile.restartHint) },
            onFailure = { RegisterResult.Failure(it.message ?: "could not write the config file") },
        )
    }
}

/** True when [content] holds a Seldaro AI entry under the parent key of [merge]. */
internal fun isSeldaroRegisteredIn(content: String, merge: McpMergeStrategy): Boolean {
    // A missing parent key, or a value under it that is not an object, counts as not registered.
    val parent = parseAsObjectOrEmpty(content)[parentKeyFor(merge)] as? JsonObject ?: return false
    return McpClientProfiles.ENTRY_KEY in parent
}

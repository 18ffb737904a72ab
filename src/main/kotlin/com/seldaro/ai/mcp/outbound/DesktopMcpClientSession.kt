/*
 * Wraps one connected MCP client for a single server and turns each of its listing and call
 * results into this package's types. In every result, text content is joined with newlines, and
 * any other block is replaced by a bracketed placeholder naming its class. The methods share only
 * the client, plus an optional child process and an optional HTTP client, and close releases all
 * three.
 */
package com.seldaro.ai.mcp.outbound

import com.seldaro.ai.agent.DeclaredToolAnnotations

import io.ktor.client.HttpClient
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequest
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.ListPromptsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.TextResourceContents

import kotlinx.serialization.json.JsonObject

// MCP client session behind the McpClientSession seam. Every inbound value is
// reduced to the plain remote spec and result shapes of this package.

internal class DesktopMcpClientSession(
    override val serverId: String,
    private val client: Client,
    private val child: McpChildProcess?,
    private val http: HttpClient?,
) : McpClientSession {

    /**
     * Missing descriptions become empty strings, and the input schema is converted with
     * toJsonObject.
     */
    override suspend fun listTools(): List<RemoteToolSpec> =
        client.listTools().tools.map {
            RemoteToolSpec(
                it.name,
                it.description ?: "",
                toJsonObject(it.inputSchema),
                // Only the hints a server actually sent are forwarded.
                DeclaredToolAnnotations(
                    it.annotations?.readOnlyHint,
                    it.annotations?.destructiveHint,
                    it.annotations?.idempotentHint,
                    it.annotations?.openWorldHint,
                ),
            )
        }

    /**
     * If the client returns no result, the outcome is empty text that is not an error. For
     * example, two text blocks "a" and "b" become "a\nb".
     */
    override suspend fun callTool(wireName: String, arguments: JsonObject): RemoteCallResult {
        val result = client.callTool(name = wireName, arguments = arguments.toPlainMap())
        // Only text blocks are surfaced. Other blocks are named instead of
        // silently vanishing from a tool's output.
        val text = result?.content.orEmpty().joinToString("\n") {
            (it as? TextContent)?.text ?: "[non-text content omitted: ${it::class.simpleName}]"
        }
        // Only an explicit true from the server marks an error; a null flag counts as success.
        return RemoteCallResult(text = text, isError = result?.isError == true)
    }

    /**
     * A null listing gives an empty list.
     */
    override suspend fun listResources(): List<RemoteResourceSpec> =
        client.listResources(ListResourcesRequest())?.resources.orEmpty().map {
            RemoteResourceSpec(
                uri = it.uri,
                name = it.name,
                description = it.description ?: "",
                // A missing MIME type falls back to plain text.
                mimeType = it.mimeType ?: "text/plain",
            )
        }

    /**
     * Returns null when the client gives no result, so callers can tell "no result" from empty
     * text. A result that is returned is never flagged as an error.
     */
    override suspend fun readResource(uri: String): RemoteCallResult? {
        val result = client.readResource(ReadResourceRequest(ReadResourceRequestParams(uri = uri))) ?: return null
        val text = result.contents.joinToString("\n") {
            (it as? TextResourceContents)?.text
                ?: "[non-text resource content omitted: ${it::class.simpleName}]"
        }
        return RemoteCallResult(text = text, isError = false)
    }

    /**
     * A prompt with no argument list gets an empty one. An argument without a required flag is
     * treated as optional.
     */
    override suspend fun listPrompts(): List<RemotePromptSpec> =
        client.listPrompts(ListPromptsRequest())?.prompts.orEmpty().map {
            RemotePromptSpec(
                wireName = it.name,
                description = it.description ?: "",
                arguments = it.arguments.orEmpty().map { arg ->
                    RemotePromptArgument(arg.name, arg.description ?: "", arg.required ?: false)
                },
            )
        }

    /**
     * Returns null when the client gives no result, the same contract as readResource.
     */
    override suspend fun getPrompt(wireName: String, arguments: Map<String, String>): RemoteCallResult? {
        val result = client.getPrompt(GetPromptRequest(GetPromptRequestParams(name = wireName, arguments = arguments))) ?: return null
        // Each message is flattened to one "role: text" line.
        val text = result.messages.joinToString("\n") {
            // A message whose content is not text still keeps its role prefix in front of the
            // placeholder.
            val body = (it.content as? TextContent)?.text
                ?: "[non-text prompt content omitted: ${it.content::class.simpleName}]"
            "${it.role}: $body"
        }
        return RemoteCallResult(text = text, isError = false)
    }

    override suspend fun close() {
        // A failure while closing the client is swallowed, so the child process and HTTP client
        // are still released. Failures from those two calls are not caught.
        runCatching { client.close() }
        // Each optional resource is released only if this session was given one.
        child?.stop()
        http?.close()
    }
}

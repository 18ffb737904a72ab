package com.seldaro.ai.mcp

import com.seldaro.ai.SeldaroAiIdentity
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.withPrincipal
import com.seldaro.ai.agent.ToolCatalog
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.types.BlobResourceContents
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.GetPromptResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourceTemplatesResult
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceResult
import io.modelcontextprotocol.kotlin.sdk.types.ResourceTemplate
import io.modelcontextprotocol.kotlin.sdk.types.Role
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.TextContent
import io.modelcontextprotocol.kotlin.sdk.types.TextResourceContents
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolAnnotations
import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import io.modelcontextprotocol.kotlin.sdk.types.PromptArgument as SdkPromptArgument
import io.modelcontextprotocol.kotlin.sdk.types.Prompt as SdkPrompt
import io.modelcontextprotocol.kotlin.sdk.types.PromptMessage as SdkPromptMessage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * These return null instead of throwing when the element has another JSON type.
 */
internal val JsonElement.jsonObjectOrNull: JsonObject? get() = try { jsonObject } catch (e: Exception) { null }
internal val JsonElement.jsonArrayOrNull: JsonArray? get() = try { jsonArray } catch (e: Exception) { null }

/**
 * Builds the MCP SDK [Server] this program exposes over HTTP/SSE and stdio: the dispatcher's
 * tools (filtered by the client's [McpClientToolPolicy]), the prompt registry's prompts plus any
 * further catalogue prompts, and the resource catalogue with the provider's templates.
 */
class SeldaroMcpServer(
    private val toolDispatcher: ToolDispatcher,
    private val resourceProvider: McpResourceProvider,
    private val promptRegistry: PromptRegistry,
    private val resourceCatalog: McpResourceCatalog,
    private val toolCatalog: () -> ToolCatalog? = { null },
) {
    /** Refreshes the tool catalogue (when one is wired) and the resource catalogue. */
    suspend fun refreshCatalog(reason: String) {
        toolCatalog()?.refresh(reason)
        resourceCatalog.refresh(reason)
    }

    /** [build] after a catalogue refresh; the stdio path has no principal. */
    suspend fun buildRefreshed(policy: McpClientToolPolicy, clientId: String?): Server {
        refreshCatalog("stdio connect")
        return build(policy, clientId, principal = null)
    }

    /**
     * One SDK server for one connection. Tools the [policy] refuses are neither listed nor
     * callable. [clientId] and [principal] name the caller in the refusal text and the log.
     */
    fun build(policy: McpClientToolPolicy, clientId: String?, principal: Principal?): Server {
        val server = Server(
            Implementation(SERVER_NAME, SeldaroAiIdentity.VERSION_NAME),
            ServerOptions(
                ServerCapabilities(
                    tools = ServerCapabilities.Tools(listChanged = false),
                    resources = ServerCapabilities.Resources(subscribe = false, listChanged = false),
                    prompts = ServerCapabilities.Prompts(listChanged = false),
                ),
                enforceStrictCapabilities = true,
            ),
        )
        for (tool in toolDispatcher.listTools()) {
            if (!policy.allows(tool.name)) continue
            server.addTool(tool.toSdkTool()) { request ->
                // The list above is fixed per connection; the policy is asked again at call time.
                if (!policy.allows(request.name)) {
                    CallToolResult(listOf(TextContent("Tool '${request.name}' is not permitted for client '${clientId ?: "unknown"}' (read-only profile)")), true, null, null)
                } else {
                    // The connection's principal is ambient during the call, so the dispatcher
                    // runs the tool as that caller.
                    val result = if (principal != null) {
                        withPrincipal(principal) { toolDispatcher.callTool(request.name, request.arguments) }
                    } else {
                        toolDispatcher.callTool(request.name, request.arguments)
                    }
                    CallToolResult(result.content.map { TextContent(it.text) }, result.isError, null, null)
                }
            }
        }
        val promptNames = HashSet<String>()
        for (prompt in promptRegistry.listPrompts()) {
            promptNames += prompt.name
            server.addPrompt(prompt.toSdkPrompt()) { request ->
                val result = promptRegistry.getPrompt(request.name, request.arguments)
                    ?: throw IllegalArgumentException("Unknown prompt: ${request.name}")
                result.toSdkResult()
            }
        }
        // Catalogue prompts (remote servers' prompts) that the registry does not already name.
        (resourceCatalog as? PromptCatalog)?.prompts?.value?.filterNot { it.name in promptNames }?.forEach { prompt ->
            server.addPrompt(prompt.toMcpPrompt().toSdkPrompt()) { request ->
                val result = prompt.render(request.arguments ?: emptyMap())
                    ?: throw IllegalArgumentException("Prompt '${request.name}' produced no result")
                result.toSdkResult()
            }
        }
        for (resource in resourceCatalog.advertised()) {
            server.addResource(resource.uri, resource.name, resource.description, resource.mimeType) { request ->
                val content = resourceCatalog.find(request.uri)?.read?.invoke()
                    ?: resourceProvider.readResource(request.uri)
                ReadResourceResult(listOf(content.toSdkContents()))
            }
        }
        // The SDK answers resources/templates/list with an empty list and reads only the fixed
        // resources; each session gets the provider's templates, and reads of their URIs go to it.
        server.onConnect {
            for (session in server.sessions.values) {
                session.setRequestHandler<ReadResourceRequest>(Method.Defined.ResourcesRead) { request, _ ->
                    val uri = request.params.uri
                    val content = resourceCatalog.find(uri)?.read?.invoke() ?: resourceProvider.readResource(uri)
                    ReadResourceResult(listOf(content.toSdkContents()))
                }
                session.setRequestHandler<ListResourceTemplatesRequest>(Method.Defined.ResourcesTemplatesList) { _, _ ->
                    ListResourceTemplatesResult(
                        resourceProvider.listResourceTemplates().map {
                            ResourceTemplate(uriTemplate = it.uriTemplate, name = it.name, description = it.description, mimeType = it.mimeType)
                        },
                    )
                }
            }
        }
        if (principal != null) {
            System.err.println("[SeldaroMcpServer] built for client '${clientId ?: "unknown"}' (credential ${principal.tokenId})")
        }
        return server
    }

    private companion object {
        /** The name this server announces, as its entry is keyed in AI clients' configs. */
        const val SERVER_NAME = "seldaro-ai"
    }
}

private fun McpTool.toSdkTool(): Tool {
    val properties = inputSchema["properties"]?.jsonObjectOrNull ?: JsonObject(emptyMap())
    val required = inputSchema["required"]?.jsonArrayOrNull
        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    return Tool(
        name = name,
        inputSchema = ToolSchema(properties, required),
        description = description,
        annotations = ToolAnnotations(
            readOnlyHint = classification.isReadOnly,
            destructiveHint = classification.isDestructive,
            idempotentHint = classification.isIdempotent,
            openWorldHint = classification.openWorld,
        ),
    )
}

private fun McpPrompt.toSdkPrompt(): SdkPrompt = SdkPrompt(
    name = name,
    description = description,
    arguments = arguments.map { SdkPromptArgument(name = it.name, description = it.description, required = it.required) },
)

private fun PromptResult.toSdkResult(): GetPromptResult = GetPromptResult(
    messages = messages.map {
        SdkPromptMessage(if (it.role == "assistant") Role.Assistant else Role.User, TextContent(it.content.text))
    },
    description = description,
)

private fun ResourceContent.toSdkContents() = when {
    error != null -> TextResourceContents(text = "Error: $error", uri = uri, mimeType = "text/plain")
    blob != null -> BlobResourceContents(blob = blob, uri = uri, mimeType = mimeType)
    else -> TextResourceContents(text = text ?: "", uri = uri, mimeType = mimeType)
}

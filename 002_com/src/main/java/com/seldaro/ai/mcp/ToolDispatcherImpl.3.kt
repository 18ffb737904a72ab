package com.seldaro.ai.mcp

import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.buildToolRegistry
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Default [ToolDispatcher] implementation.
 *
 * Resolves a surface-correct [CatalogToolRegistry] from [catalogProvider] (via [leafFor]) and
 * builds a registry per call against the caller's [Principal].
 */
class ToolDispatcherImpl(
    private val metrics: McpMetrics? = null,
    private val fileSystem: FileSystem? = null,
    private val hookRegistry: HookRegistry? = null,
    private val callerIdentity: McpCallerIdentity? = null,
    private val catalogProvider: () -> ToolCatalog? = { null },
    private val audit: ToolAuditSink? = null,
    private val agentExecutionEnabled: () -> Boolean = { true },
    private val selfVerifier: SelfVerifier? = null,
) : ToolDispatcher, PackToolHost {

    private val packTools = MutableStateFlow<Map<String, List<MaterializedPackTool>>>(emptyMap())

    /** Cached leaf registries, one per surface. */
    private val catalogLeaves = MutableStateFlow<Map<ToolSurfaceId, ToolRegistry>>(emptyMap())

    /** Dynamic pack tools as MCP tools. */
    private fun packMcpTools(): List<McpTool> =
        packTools.value.values.flatten().map { tool ->
            val readOnly = tool.spec.readOnly
            val method = tool.spec.method
            val classification = packToolClassification(readOnly, method)
            McpTool(
                name = tool.name,
                description = tool.spec.description,
                inputSchema = tool.toToolDefinition().parameters,
                classification = classification,
            )
        }

    /**
     * Map a pack spec to a [ToolClassification]: read-only endpoints are [ToolClassification.readOnly];
     * mutating endpoints are destructive or idempotent based on HTTP method (PUT/PATCH/DELETE are
     * idempotent, any other method is destructive).
     */
    private fun packToolClassification(readOnly: Boolean, method: String): ToolClassification {
        // A read-only spec wins over its method, so a read-only DELETE is still classified
        // readOnly.
        if (readOnly) return ToolClassification.readOnly
        // Uppercasing makes the match case-insensitive: "patch" is idempotent, while "POST" or an
        // empty method is destructive.
        return when (method.uppercase()) {
            "PUT", "PATCH", "DELETE" -> ToolClassification.idempotent
            else -> ToolClassification.destructive
        }
    }

    override suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult {
        val startTime = Clock.System.now().toEpochMilliseconds()

        // A tool call runs under the surface the ambient principal is acting as; otherwise the
        // transport's caller identity decides, with MCP HTTP as the last fallback.
        val ambient = currentPrincipal()
        // The ambient principal supplies both surface and identity; the caller identity is
        // consulted only when no principal is ambient.
        val surface = ambient?.surface ?: (callerIdentity?.surface ?: ToolSurfaceId.MCP_HTTP)
        // An anonymous principal is bound to the surface resolved above.
        val principal = ambient ?: callerIdentity?.principal ?: Principal.anonymous(surface)

        val ctx = ExecutionContext(
            surface = surface,
            principal = principal,
            null,
            services = ExecutionServices(
                hookRegistry = hookRegistry,
                selfVerifier = selfVerifier,
                fileSystem = fileSystem,
                leafProvider = { surfaceId: ToolSurfaceId -> leafFor(surfaceId) },
                audit = audit,
                agentExecutionEnabled = agentExecutionEnabled,
            ),
        )
        val result = try {
            // Surface-correct registry for the caller's surface.
            val registry = buildToolRegistry(leafFor(surface), ctx)
            // Null arguments are passed as an empty JSON object.
            registry.execute(name, arguments ?: JsonObject(emptyMap()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below doesn't report a cancelled
            // coroutine as a failed tool call.
            throw e
        } catch (e: Exception) {
            Logger.e("ToolDispatcher", "Tool '$name' threw", e)
            "Error: ${e.message ?: "Unknown error"}"
        }
        // Failure is detected by text prefix only. Thrown exceptions become "Error: …" above, so
        // they count, and any other text counts as success.
        val isError = result.startsWith("Error:") || result.startsWith("Blocked by")
        // The duration includes building the registry and also covers failed calls.
        val durationMs = Clock.System.now().toEpochMilliseconds() - startTime
        metrics?.recordToolCall(name, durationMs, !isError,
            errorMessage = if (isError) result else null,
            resultPreview = result,
        )
        return ToolCallResult(
            content = listOf(ToolContent(text = result)),
            isError = isError,
        )
    }

    /** [ToolRegistry] view of this dispatcher. A fresh adapter is built per call. */
    internal fun toolRegistryView(): ToolRegistry = McpDispatcherToolRegistryAdapter()

    /**
     * The cached surface-correct leaf [ToolRegistry] for [surface], built lazily from
     * [catalogProvider] via [CatalogToolRegistry]. Without a catalog, the dispatcher's own
     * registry view is used.
     */
    private fun leafFor(surface: ToolSurfaceId): ToolRegistry {
        // A cached leaf is returned even if catalogProvider would now supply a different catalog.
        catalogLeaves.value[surface]?.let { return it }
        // This fallback adapter is not cached, so a catalog that appears later is still picked up
        // on a later call.
        val catalog = catalogProvider() ?: return McpDispatcherToolRegistryAdapter()
        val leaf = CatalogToolRegistry(
            catalog = catalog,
            surface = surface,
            platform = currentPlatformId(),
        )
        catalogLeaves.value = catalogLeaves.value + (surface to leaf)
        return leaf
    }
}

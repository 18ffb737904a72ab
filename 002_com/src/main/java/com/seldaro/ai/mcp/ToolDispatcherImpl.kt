package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.knowledge.KnowledgeSyncService
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.MaterializedPackTool
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.packs.materialize
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.WebSearchService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * Serves tools to MCP callers and hosts domain-pack tools. Apart from the repository, every
 * collaborator is optional; a null one leaves its tools inert instead of failing construction.
 * Per-caller state such as the context key, business id and execution flag comes from suppliers.
 */
class ToolDispatcherImpl(
    internal val repository: AppDataRepository,
    // Optional; when null no metrics are recorded.
    private val metrics: McpMetrics? = null,
    internal val gitAnalyzer: GitAnalyzer? = null,
    internal val processRunner: ProcessRunner? = null,
    // Optional: when wired the dispatcher can run sub-agent plans.
    internal val subAgentRunner: SubAgentRunner? = null,
    // Optional staging buffer for pending edits.
    internal val pendingEditsStore: PendingEditsStore? = null,
    internal val fileSystem: FileSystem? = null,
    // Staging is enabled by default only when a pending-edits store is wired.
    internal val stagingEnabledProvider: () -> Boolean = { pendingEditsStore != null },

    internal val handoffRegistry: HandoffRegistry? = null,

    // Lifecycle hooks.
    private val hookRegistry: HookRegistry? = null,

    // Web tools. Null keeps the corresponding tools inert.
    internal val webSearch: DuckDuckGoSearch? = null,
    internal val pageFetcher: PageFetcher? = null,
    internal val webService: WebSearchService? = null,

    // Knowledge store sync. Null keeps the knowledge tools inert.
    internal val knowledgeSync: KnowledgeSyncService? = null,

    // Semantic code search over the indexed workspace. Null keeps it inert.
    internal val semanticSearch: SemanticSearch? = null,

    // Cross-conversation retrieval; the caller's business id comes from
    // [conversationBusinessIdSupplier].
    internal val conversationRetriever: ConversationRetriever? = null,
    internal val conversationBusinessIdSupplier: () -> String = { "" },

    // Executes `pack.<packId>.<toolId>` tools; consumed by [registerPack].
    internal val packToolExecutor: PackToolExecutor? = null,

    // Optional injectable runner for sub-agent plans.
    internal val planRunner: (
        suspend (SubAgentPlan, Int, String) -> List<StepResult>
    )? = null,

    // Resolves the caller's identity for cross-thread context stores.
    internal val callerIdentity: McpCallerIdentity? = null,
    private val catalogProvider: () -> ToolCatalog? = { null },
    // The context store registry the context tools read from.
    internal val contextStores: ContextStoreRegistry = ContextStoreRegistry.shared,
    // Active context key for the current caller, read per tool call.
    private val callerContextKey: () -> ContextStoreKey = { ContextStoreKey.Local },
    /**
     * Tool-audit sink. When null the dispatcher audits nothing.
     */
    private val audit: ToolAuditSink? = null,
    /**
     * Whether agent execution is enabled for the caller.
     */
    private val agentExecutionEnabled: () -> Boolean = { true },
    /**
     * Optional self-verifier. Null omits self-verification.
     */
    private val selfVerifier: SelfVerifier? = null,
) : ToolDispatcher, PackToolHost {

    // Materialized tools per registered pack id.
    private val packTools = MutableStateFlow<Map<String, List<MaterializedPackTool>>>(emptyMap())

    private val catalogLeaves = MutableStateFlow<Map<ToolSurfaceId, ToolRegistry>>(emptyMap())

    // Turns the manifest into runnable tools bound to the current executor and publishes them
    // under the manifest id.
    override fun registerPack(manifest: DomainPackManifest) {
        val executor = packToolExecutor
        // Pack tools cannot run without an executor, so registration is skipped with a warning and
        // nothing is published.
        if (executor == null) {
            Logger.w(
                "ToolDispatcher",
                "registerPack('${manifest.id}') ignored — no PackToolExecutor wired",
            )
            return
        }
        // Builds a new map instead of mutating the old one so the StateFlow sees a changed value
        // and emits. Registering an id that is already present replaces that pack's tools.
        packTools.value = packTools.value + (manifest.id to manifest.materialize(executor))
    }

    override fun unregisterPack(packId: String) {
        // Removing an id that was never registered leaves the map equal to the old one, so the
        // StateFlow does not emit and tool-list collectors see no update.
        packTools.value = packTools.value - packId
    }

    // Re-emits the tool list whenever the set of registered packs changes.
    override fun getToolsFlow(): Flow<List<McpTool>> =
        packTools.map { listTools() }
}

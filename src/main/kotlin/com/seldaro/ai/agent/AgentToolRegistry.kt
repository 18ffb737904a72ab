package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.packs.PackToolHost
import com.seldaro.ai.packs.materialize
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * Default implementation of [ToolRegistry].
 *
 * Built-in tools are mapped directly to [FileSystem], [ProcessRunner], and
 * [AppDataRepository] capabilities and exposed to AI providers as tool
 * definitions. Domain-pack tools are overlaid at runtime through
 * [PackToolHost], merged into [toolDefinitions] and [execute].
 */
class AgentToolRegistry(
    private val fileSystem: FileSystem,
    private val processRunner: ProcessRunner,
    private val repository: AppDataRepository,
    private val editStagingInterceptor: EditStagingInterceptor? = null,
    private val taskRunner: (suspend (task: String, tools: List<String>, maxSteps: Int, outputMode: String?) -> String)? = null,
    private val planRunner: (suspend (plan: SubAgentPlan, maxSteps: Int, outputMode: String?) -> List<StepResult>)? = null,
    private val webSearch: com.seldaro.ai.web.DuckDuckGoSearch? = null,
    private val pageFetcher: com.seldaro.ai.web.PageFetcher? = null,
    private val webService: com.seldaro.ai.web.WebSearchService? = null,
    private val researchService: com.seldaro.ai.web.WebResearchService? = null,
    // Hooks handed to the research tool so it reads the current provider/model when it runs.
    // Defaults return null/empty.
    private val providerSupplier: () -> com.seldaro.ai.ai.AIProvider? = { null },
    private val modelSupplier: () -> String = { "" },
    /**
     * Read when the research tool runs. Returns null = caller didn't override.
     */
    private val researchDepthHint: () -> com.seldaro.ai.web.ResearchDepth? = { null },
    /**
     * Extra trusted directories, added to the indexed ones for the write-tool sandbox check.
     */
    private val extraTrustedDirs: List<String> = emptyList(),
    /**
     * Domain-pack tool executor. Null → [registerPack] is ignored and only the
     * built-in tools are available.
     */
    private val packToolExecutor: com.seldaro.ai.packs.PackToolExecutor? = null,
    // Conversation recall. Null → the RecallConversation tool isn't registered.
    private val conversationRetriever: ConversationRetriever? = null,
    private val conversationIdSupplier: () -> String? = { null },
    private val conversationBusinessIdSupplier: () -> String = { "" },
    // Active project the conversation is working with. Null when no project is known.
    private val activeDirectoryIdSupplier: suspend () -> Long? = { null },
    // Context-pack service backing the ground_task tool. Null → GroundTask isn't registered.
    private val contextPackService: com.seldaro.ai.mcp.ContextPackService? = null,
) : ToolRegistry, PackToolHost {

    /**
     * The trusted roots used by the write tools, re-read at every tool call:
     *   1. All directories the user has indexed (from DB)
     *   2. The [extraTrustedDirs] passed in
     *
     * If the DB read fails, only [extraTrustedDirs] are returned.
     */
    private val indexedDirsProvider: suspend () -> List<String> = {
        val indexed = try {
            repository.fetchAllDirectories().map { it.path }
        } catch (e: CancellationException) {
            // Rethrow cancellation so a cancelled tool call stops here instead of being logged as
            // a database failure and falling back to the extra directories.
            throw e
        } catch (e: Exception) {
            com.seldaro.ai.platform.Logger
                .w("AgentToolRegistry", "Failed to fetch indexed dirs for sandbox check: ${e.message}", e)
            // With an empty list here, only extraTrustedDirs remain trusted for writes on this
            // call.
            emptyList()
        }
        indexed + extraTrustedDirs
    }

    // Built lazily, so the optional services are looked at only on first use, and the list stays
    // fixed after that.
    private val tools: List<AgentTool> by lazy { buildList<AgentTool> {
        add(AgentTool.ReadFile(fileSystem))
        add(AgentTool.ListDirectory(fileSystem))
        add(AgentTool.SearchCode(repository, activeDirectoryIdSupplier))
        add(AgentTool.SearchSymbols(repository))
        add(AgentTool.GetFile(repository, fileSystem))
        add(AgentTool.GetChunk(repository))
        add(AgentTool.GetFileStructure(repository))
        add(AgentTool.GetContext(repository, fileSystem))
        add(AgentTool.GetSymbolContext(repository))
        add(AgentTool.GetImports(repository))
        add(AgentTool.ListFiles(repository, activeDirectoryIdSupplier))
        add(AgentTool.GetProjectOverview(repository))
        add(AgentTool.SearchInFile(fileSystem))
        add(AgentTool.GetGitDiff(processRunner))
        add(AgentTool.WriteFile(fileSystem, indexedDirsProvider, editStagingInterceptor))
        add(AgentTool.EditFile(fileSystem, indexedDirsProvider, editStagingInterceptor))
        add(AgentTool.RunCommand(processRunner))
        add(AgentTool.CreateFile(fileSystem, indexedDirsProvider))
        add(AgentTool.AppendToFile(fileSystem, indexedDirsProvider))
        add(AgentTool.MoveFile(fileSystem, indexedDirsProvider))
        taskRunner?.let { add(AgentTool.Task(it)) }
        planRunner?.let { add(AgentTool.TaskPlan(it)) }
        // Web search/fetch tools, only registered when a web service is wired.
        webService?.let {
            add(AgentTool.WebSearch(it))
            add(AgentTool.PageFetch(it))
        }
        // Multi-step research tool, only registered when a research service is wired.
        researchService?.let {
            add(AgentTool.DeepResearch(it, providerSupplier, modelSupplier, researchDepthHint))
        }
        // Conversation recall; the id suppliers are handed to the tool rather than read here.
        conversationRetriever?.let {
            add(AgentTool.RecallConversation(it, conversationIdSupplier, conversationBusinessIdSupplier))
        }
        // Context-pack grounding. The project scope comes from the active-project id
        // when the tool asks for it; no active project → all projects.
        contextPackService?.let { svc ->
            add(AgentTool.GroundTask(svc) {
                // Called each time the tool asks for a scope, so a change of active project is
                // picked up without rebuilding the tools.
                activeDirectoryIdSupplier()?.let { PackScope.ProjectId(it) } ?: PackScope.AllProjects
            })
        }
    } } // close buildList{} then `by lazy`

    // If two built-ins ever share a name, associateBy keeps the later one.
    private val toolMap: Map<String, AgentTool> by lazy { tools.associateBy { it.name } }

    /** Accessor for the built-in tools. */
    internal fun builtinTools(): List<AgentTool> = tools

    /** Runtime-installed pack tools, keyed by pack id. Replaced wholesale on (un)register. */
    private val packTools = MutableStateFlow<Map<String, List<com.seldaro.ai.packs.MaterializedPackTool>>>(emptyMap())

    override fun registerPack(manifest: com.seldaro.ai.packs.DomainPackManifest) {
        val executor = packToolExecutor ?: run {
            com.seldaro.ai.platform.Logger.w("AgentToolRegistry", "registerPack('${manifest.id}') ignored — no PackToolExecutor wired")
            return
        }
        // Registering an id that is already present replaces that pack's tools, and the map is
        // swapped as a whole rather than changed in place.
        packTools.value = packTools.value + (manifest.id to manifest.materialize(executor))
    }

    override fun unregisterPack(packId: String) {
        // Removing an id that was never registered leaves the map as it is.
        packTools.value = packTools.value - packId
    }

    // Searches every installed pack on each call; if two packs define the same name, the first one
    // in map order wins.
    private fun packTool(name: String): com.seldaro.ai.packs.MaterializedPackTool? =
        packTools.value.values.flatten().firstOrNull { it.name == name }

    override fun toolDefinitions(): List<ToolDefinition> =
        tools.map { it.toToolDefinition() } + packTools.value.values.flatten().map { it.toToolDefinition() }

    // Built-ins take precedence over pack tools here too, and a name found in neither requires
    // approval.
    override fun requiresApproval(toolName: String): Boolean =
        toolMap[toolName]?.requiresApproval
            ?: packTool(toolName)?.requiresApproval
            ?: true // unknown tools require approval by default

    // Built-ins are classified as the catalog classifies them; a pack tool belongs to its pack's
    // provider, with the capabilities its spec implies.
    override fun descriptor(toolName: String): ToolDescriptor? = toolMap[toolName]?.let { tool ->
        ToolClassifier.classify(tool.name, tool.description, tool.inputSchema(), AgentToolSource.AGENT_PROVIDER,
            builtinCapabilities = BuiltinToolCapabilities.of(tool.name))
    } ?: packTool(toolName)?.let { tool ->
        ToolDescriptor(
            name = tool.name,
            provider = com.seldaro.ai.packs.packProviderIdentity(tool.manifest),
            capabilities = com.seldaro.ai.packs.packToolCapabilities(tool.spec.readOnly),
            schemaHash = ToolClassifier.stableSchemaHash(tool.toToolDefinition().inputSchema),
        )
    }

    override suspend fun execute(name: String, arguments: JsonObject): String {
        // Built-in names are checked first, so a pack tool that shares a built-in's name is never
        // run by this method.
        val tool = toolMap[name]
        if (tool == null) {
            // A name that matches neither a built-in nor a pack tool comes back to the model as
            // text, not as an exception.
            val packTool = packTool(name) ?: return "Unknown tool: $name"
            // Pack tools run under their own timeoutMs; a timeout is returned to the model
            // as an error string.
            return try {
                kotlinx.coroutines.withTimeout(packTool.timeoutMs) { packTool.execute(arguments) }
            } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                com.seldaro.ai.platform.Logger.w(
                    "AgentToolRegistry",
                    "Pack tool '$name' timed out after ${packTool.timeoutMs / 1000}s",
                )
                "Error: tool '$name' timed out after ${packTool.timeoutMs / 1000} seconds"
            }
        }
        val timeoutMs = tool.timeoutMs
        return try {
            kotlinx.coroutines.withTimeout(timeoutMs) { tool.execute(arguments) }
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            com.seldaro.ai.platform.Logger.w("AgentToolRegistry", "Tool '$name' timed out after ${timeoutMs / 1000}s")
            "Error: tool '$name' timed out after ${timeoutMs / 1000} seconds"
        }
    }
}

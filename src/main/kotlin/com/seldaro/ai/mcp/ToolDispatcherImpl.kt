/*
 * Serves the MCP tool surface: it advertises a fixed catalogue of built-in tools plus tools
 * materialized from registered domain packs, and runs calls by name. A call enters through
 * callTool, which picks the acting surface and principal, wraps per-call services in an
 * ExecutionContext, and runs the name through a registry built over a per-surface leaf. That leaf
 * is either a cached catalog registry or an adapter that routes back into dispatchTool, which maps
 * each built-in name to its handler and hands any other name to the pack tools. Pack state lives
 * in one StateFlow that the tool list, the list flow and pack dispatch all read, so registering or
 * removing a pack changes both what is listed and what can be called. The remaining members build
 * JSON input schemas and stage file edits into an optional pending-edits store.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.AgentTool
import com.seldaro.ai.agent.BuiltinToolCapabilities
import com.seldaro.ai.agent.CatalogToolRegistry
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.ExecutionContext
import com.seldaro.ai.agent.ExecutionServices
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.Principal
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.agent.ToolRegistry
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.agent.buildToolRegistry
import com.seldaro.ai.agent.currentPlatformId
import com.seldaro.ai.agent.currentPrincipal
import com.seldaro.ai.agent.DispatcherToolSource
import com.seldaro.ai.agent.ToolClassifier
import com.seldaro.ai.agent.ToolDescriptor
import com.seldaro.ai.agent.newPendingEdit
import com.seldaro.ai.ai.ToolDefinition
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
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Only the repository is mandatory; every other collaborator defaults to null or a fixed lambda,
 * so one constructor serves hosts with very different capabilities. The lambda parameters are
 * invoked when needed rather than read once: stagingEnabledProvider on each staging check,
 * callerContextKey on each contextStore access, and catalogProvider whenever a surface has no
 * cached leaf. With its default, stagingEnabledProvider is true exactly when a pendingEditsStore
 * was passed, because the default lambda closes over that parameter. The class serves callers as a
 * ToolDispatcher and accepts pack registration as a PackToolHost.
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
        suspend (SubAgentPlan, Int, String?) -> List<StepResult>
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

    // Cache of catalog-backed leaf registries, one per surface. It is private and only leafFor
    // writes it, and only by adding entries, so once a surface has a leaf the catalogProvider is
    // not asked again for that surface.
    private val catalogLeaves = MutableStateFlow<Map<ToolSurfaceId, ToolRegistry>>(emptyMap())

    // Materializes the manifest's tools against the configured executor and stores them under the
    // manifest id. Registering an id that is already present replaces its tool list while keeping
    // the pack's original position in the map, so listing order and name-lookup order stay the
    // same. Without an executor the call only logs a warning: the pack is neither listed nor
    // callable.
    override fun registerPack(manifest: DomainPackManifest) {
        val executor = packToolExecutor
        if (executor == null) {
            Logger.w(
                "ToolDispatcher",
                "registerPack('${manifest.id}') ignored — no PackToolExecutor wired",
            )
            return
        }
        // Assigning a new map, instead of mutating the old one, is what makes the StateFlow
        // publish a value and toolsFlow re-emit. StateFlow compares values by equality, so an
        // update that produces an equal map emits nothing to collectors.
        packTools.value = packTools.value + (manifest.id to manifest.materialize(executor))
    }

    // Removing an id that was never registered leaves an equal map, so collectors of toolsFlow see
    // no emission. A pack tool already running keeps running, because dispatchPackTool holds its
    // own reference; only later lookups miss the removed tools.
    override fun unregisterPack(packId: String) {
        packTools.value = packTools.value - packId
    }

    // Re-emits the tool list whenever the set of registered packs changes.
    override val toolsFlow: Flow<List<McpTool>>
        get() = packTools.map { listTools() }

    // Returns the built-in catalogue followed by the pack tools registered at call time. The list
    // is rebuilt on every call, including every query from the registry adapter, so pack changes
    // show up at once. Because dispatchTool matches built-in names before consulting packs, and
    // the adapter looks tools up with firstOrNull, a pack tool that reuses a built-in name is
    // listed but never reached. Schema property names here must agree with the argument keys the
    // handlers read; renaming one side alone breaks the call.
    override fun listTools(): List<McpTool> =
        listOf(
            // === SEARCH & INDEX ===
            McpTool(
                name = "search_code",
                description = "Search code across all indexed files. Returns relevant snippets with line numbers and context — not full files. Saves tokens by showing only matching sections.",
                inputSchema = buildJsonObject {
                    // Each input schema is a JSON Schema object: properties maps every parameter
                    // name to its type and description, and the required array names the arguments
                    // a call must include.
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Search query — keywords, function names, or code patterns")
                        }
                        putJsonObject("directory") {
                            put("type", "string")
                            put("description", "Optional: limit search to a specific directory")
                        }
                    }
                    // Only query is required; directory is optional and narrows the search to one
                    // directory.
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
            ),
            McpTool(
                name = "search_symbols",
                description = "Search for code symbols (classes, functions, etc.) by name. Returns symbol details with file location and signature. Pre-indexed across 19 languages — finds declarations directly instead of grepping text and reading files.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Symbol name to search for (partial matches supported)")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
            ),
            McpTool(
                name = "get_file",
                description = "Get file content with line numbers. Supports line range to save tokens — specify startLine/endLine to get only what you need.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Relative file path from project root")
                        }
                        // startLine and endLine are declared as JSON numbers, not integers, so the
                        // schema itself admits decimals. Per the descriptions both are 1-based and
                        // endLine is inclusive, so startLine 10 with endLine 12 asks for three
                        // lines.
                        putJsonObject("startLine") {
                            put("type", "number")
                            put("description", "Optional: start line (1-based)")
                        }
                        putJsonObject("endLine") {
                            put("type", "number")
                            put("description", "Optional: end line (inclusive)")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("path")) }
                },
            ),
            McpTool(
                name = "get_chunk",
                description = "Get just a function or class body by symbol name. Returns only the relevant code block — 90% fewer tokens than reading the full file.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // symbolQueryProperties adds symbol and file, and symbolQueryRequired marks
                    // only symbol, so file is just a disambiguator for symbols that share a name.
                    putJsonObject("properties") { symbolQueryProperties() }
                    putJsonArray("required") { symbolQueryRequired() }
                },
            ),
            McpTool(
                name = "list_files",
                description = "List indexed files with metadata. Filter by directory, glob pattern, or language.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // No required array is emitted, so directory, pattern and language are all
                    // optional and a call with no arguments is valid against the schema.
                    putJsonObject("properties") { fileFilterProperties() }
                },
            ),
            McpTool(
                name = "get_project_overview",
                description = "Get a summary of all indexed directories with file counts per language, total symbols, and indexing status.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // An empty properties object with no required array tells clients the tool
                    // takes no arguments.
                    putJsonObject("properties") {}
                },
            ),
            McpTool(
                name = "get_imports",
                description = "Get imports for a file, or find which files import a given file. Useful for understanding dependencies.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // importsProperties declares file and direction; only file is required, and
                    // direction falls back to imports per its description.
                    putJsonObject("properties") { importsProperties() }
                    putJsonArray("required") { importsRequired() }
                },
            ),
            McpTool(
                name = "get_context",
                description = "Get full context for a symbol: its definition, the file it's in, its imports, and files that reference it. One call replaces multiple file reads.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // contextProperties declares symbol and an optional file; these are
                    // receiver-style extension helpers, invoked directly inside the builder
                    // lambda.
                    putJsonObject("properties") { contextProperties() }
                    putJsonArray("required") { contextRequired() }
                },
            ),
            // Symbol-context bundle
            McpTool(
                name = "get_symbol_context",
                description = "Symbol-aware context bundle for a single symbol: definition chunk + deduplicated callers + distinct callees + test files that touch it, in stable order. One call replaces a search_code + find_references + get_call_graph round-trip.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("symbol") {
                            put("type", "string")
                            put("description", "Symbol name (e.g. 'AuthService', 'parseToken')")
                        }
                    }
                    // get_symbol_context takes a single required string; nothing else narrows the
                    // lookup.
                    putJsonArray("required") { add(JsonPrimitive("symbol")) }
                },
            ),
            McpTool(
                name = "kg_record_decision",
                description = "Record a decision/rationale in the local knowledge graph. Writes a 'rationale' entity for the supplied symbol and a 'rationale_for' relation pointing at the symbol entity. Seed primitive for the learn-from-PR feature.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { decisionRecordProperties() }
                    // symbol, decision_summary and rationale are required, while share is an
                    // optional boolean. The tool is classified idempotent, not read-only, so the
                    // registry adapter reports it as needing approval.
                    putJsonArray("required") { decisionRecordRequired() }
                },
                classification = ToolClassification.Idempotent,
            ),
            // Learn-from-PR recall
            McpTool(
                name = "recall_decisions_for_file",
                description = "Recall recent commits that touched the given file from the Theme-E2 learn-from-PR knowledge graph. Returns the most recent N commits in markdown (subject + sha + date). Use this when the user asks 'why did we change this file?' or 'what was the last decision about <path>?'",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { decisionTimelineProperties() }
                    // Only path is required; max defaults to five commits per its description.
                    putJsonArray("required") { decisionTimelineRequired() }
                },
            ),

            // === ANALYSIS ===
            McpTool(
                name = "get_file_structure",
                description = "Get the symbol outline of a file — lists all classes, functions, properties with line numbers but NO code bodies. Uses ~95% fewer tokens than reading the full file.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Relative file path from project root")
                        }
                    }
                    // get_file_structure needs only the path, which its description gives as
                    // relative to the project root.
                    putJsonArray("required") { add(JsonPrimitive("path")) }
                },
            ),
            McpTool(
                name = "search_definitions",
                description = "Find where a symbol is defined (not just mentioned). One indexed call replaces a grep plus several file reads.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("name") {
                            put("type", "string")
                            put("description", "Symbol name to find definitions for")
                        }
                        putJsonObject("kind") {
                            put("type", "string")
                            put("description", "Optional: CLASS, INTERFACE, FUNCTION, VARIABLE")
                        }
                    }
                    // name is required; kind is an optional filter whose description lists
                    // upper-case kinds such as CLASS and FUNCTION.
                    putJsonArray("required") { add(JsonPrimitive("name")) }
                },
            ),
            McpTool(
                name = "find_references",
                description = "Find all usages of a symbol across files. Shows where a class, function, or variable is referenced — one indexed call instead of repo-wide grep, no file reads.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { referencesProperties() }
                    // referencesProperties declares symbol, limit and directory, and only symbol
                    // is required; the default and cap in the limit description are text, not
                    // schema constraints.
                    putJsonArray("required") { referencesRequired() }
                },
            ),
            McpTool(
                name = "get_call_graph",
                description = "Get callers and callees of a function. Shows the call graph neighborhood — structural insight plain text search cannot produce.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { callGraphProperties() }
                    // Only symbol is required; direction selects callers, callees or both, with
                    // both as the described default.
                    putJsonArray("required") { callGraphRequired() }
                },
            ),
            McpTool(
                name = "analyze_dependencies",
                description = "Show what a file depends on (imports) and what depends on it (imported by).",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { dependencyParamsSchema() }
                    // file is required and direction optional; the dependency helpers accept
                    // imports, imported_by or both.
                    putJsonArray("required") { dependencyRequiredList() }
                },
            ),
            McpTool(
                name = "analyze_inheritance",
                description = "Show type hierarchy — parents (superclasses/interfaces) and children (subclasses/implementations).",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { inheritanceParamsSchema() }
                    // symbol names the type; direction takes parents, children or both, and only
                    // symbol is required.
                    putJsonArray("required") { inheritanceRequiredList() }
                },
            ),
            McpTool(
                name = "get_metrics",
                description = "Get code metrics for a file or entire project. Includes LOC, complexity, function counts, comment ratio.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // No required array, so both file and directory may be omitted; leaving out
                    // file asks for the project summary per its description.
                    putJsonObject("properties") { metricsParamsSchema() }
                },
            ),
            McpTool(
                name = "find_dead_code",
                description = "Find symbols defined but never referenced elsewhere. Helps identify unused code.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("directory") {
                            put("type", "string")
                            put("description", "Optional: limit scan to a specific directory")
                        }
                    }
                },
            ),
            McpTool(
                name = "find_complex_files",
                description = "Find files with highest cyclomatic complexity. Helps identify code that needs refactoring.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("limit") {
                            put("type", "number")
                            // limit is the only property and is optional, described with a default
                            // of ten files.
                            put("description", "Number of files to return (default 10)")
                        }
                    }
                },
            ),
            McpTool(
                name = "analyze_impact",
                description = "Blast radius analysis: what would break if a symbol changed. Shows references, callers, and risk level.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { impactParamsSchema() }
                    // analyze_impact has a single required property, the symbol whose references
                    // and callers are assessed.
                    putJsonArray("required") { impactRequiredList() }
                },
            ),
            McpTool(
                name = "get_dependency_graph",
                description = "Get the full file dependency graph for a directory. Shows import/imported-by relationships.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("directory") {
                            put("type", "string")
                            // directory is described as the target but is not listed as required,
                            // so the schema accepts a call without it.
                            put("description", "Directory to generate dependency graph for")
                        }
                    }
                },
            ),
            McpTool(
                name = "get_all_metrics",
                description = "Get per-file metrics for all files. Returns a table of LOC, complexity, function count etc.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // Takes no arguments; the empty properties object is written inline here.
                    putJsonObject("properties") {}
                },
            ),
            McpTool(
                name = "git_blame",
                description = "Get git blame information for a file. Shows who last modified each line, when, and the commit hash.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { fileDirParamsSchema() }
                    // fileDirParamsSchema declares file and directory, but fileRequiredList marks
                    // only file, so directory, which names the project, is optional.
                    putJsonArray("required") { fileRequiredList() }
                },
            ),
            McpTool(
                name = "git_history",
                description = "Get git commit history for a file or repository. Shows recent commits with author, date, and message. Also provides contributor stats and change hotspots.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // historyParamsSchema declares file, directory, mode and limit, and no
                    // required array follows, so every history argument is optional.
                    putJsonObject("properties") { historyParamsSchema() }
                },
            ),

            // === CONTEXT & MEMORY ===
            McpTool(
                name = "store_context",
                description = "Store progressive context as you work — decisions, findings, architecture notes, bugs, tasks. Context persists across tool calls and can be recalled later via search_context.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { storeParamsSchema() }
                    // Uses the instance-level extension builders, whose scope text lists SESSION,
                    // PROJECT and GLOBAL; scope, category and content are required and tags is an
                    // optional string array.
                    putJsonArray("required") { storeRequiredList() }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "search_context",
                description = "Search accumulated context by keyword. Returns matching entries ranked by recency. Use to recall earlier findings, decisions, or notes.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // The Companion qualifier is needed because the class also declares a private
                    // instance searchProperties taking a JsonObjectBuilder, and the instance
                    // member would win unqualified. The companion version contributes query,
                    // scope, category and limit.
                    putJsonObject("properties") { Companion.searchProperties(this) }
                    putJsonArray("required") { Companion.searchRequired(this) }
                },
            ),
            McpTool(
                name = "update_context",
                description = "Update a context entry's content or status. Use SUPERSEDED when new info replaces old, ARCHIVED when no longer relevant.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { contextEntryProperties(this) }
                    // Only id is required, so a call may change content, status or both;
                    // update_context is classified destructive.
                    putJsonArray("required") { contextEntryRequired(this) }
                },
                classification = ToolClassification.Destructive,
            ),
            McpTool(
                name = "create_entity",
                description = "Add an entity to the knowledge graph — services, modules, patterns, decisions, bugs. Observations are facts about the entity. If entity exists, observations are appended.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("name") {
                            put("type", "string")
                            put("description", "Entity name")
                        }
                        putJsonObject("type") {
                            put("type", "string")
                            put("description", "Entity type: repo, package, service, class, interface, function, database, api_endpoint, docker_service, cicd_pipeline, external_system, infrastructure, concept, library, pattern, module, file, data_model, schema, architecture, design_decision, coding_rule, developer, requirement, bug, feature")
                        }
                        putJsonObject("observations") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "string")
                            }
                            put("description", "Facts about this entity")
                        }
                    }
                    // Inline schema for create_entity: name and type are required, while
                    // observations, an array of strings, is optional.
                    putJsonArray("required") {
                        add(JsonPrimitive("name"))
                        add(JsonPrimitive("type"))
                    }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "relate_entities",
                description = "Create a directed relationship between two knowledge graph entities. Use active voice: depends_on, implements, caused_by, part_of, etc.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { relationProperties(this) }
                    // relationProperties declares from, to and relation, and relationRequired
                    // makes all three mandatory; the relationship is directed from the first
                    // entity to the second.
                    putJsonArray("required") { relationRequired(this) }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "get_session_summary",
                description = "Get a summary of all context and knowledge accumulated in the current session.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    // emptyProperties writes nothing, leaving an empty properties object for
                    // get_session_summary.
                    putJsonObject("properties") { emptyProperties(this) }
                },
            ),

            // === BUILD & TEST ===
            McpTool(
                name = "run_tests",
                description = "Run the project's test suite and return results",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("filter") {
                            put("type", "string")
                            // run_tests lists only the optional filter here; no command property
                            // is offered to clients.
                            put("description", "Optional: test name filter")
                        }
                    }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "format_file",
                description = "Format a source file using the appropriate language formatter",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "File path from project root")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("path")) }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "get_symbol_usages",
                description = "Find all places where a symbol (function, class, variable) is used",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { findSymbolProperties(this) }
                    // get_symbol_usages uses snake_case keys symbol_name and file_path, unlike the
                    // camelCase or plain keys of the other symbol tools; only symbol_name is
                    // required.
                    putJsonArray("required") { findSymbolRequired(this) }
                },
            ),
            // === AGENT / SUB-AGENT ===
            McpTool(
                name = "task",
                description = "Spawn a sub-agent in a fresh context window to handle a focused task, " +
                    "or continue a previously-spawned one. Sub-agent has the same tools (except " +
                    "'task'/'task_plan' — no recursion) and returns one summary string plus a " +
                    "'session_id'. Pass that session_id back in on a later call to keep talking to " +
                    "the SAME sub-agent — its conversation history and tool surface (never wider " +
                    "than this call) carry over. Useful for parallelisable lookups, multi-file " +
                    "reads, and iterative investigations you want to follow up on without re-explaining context.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { delegateProperties(this) }
                    // delegateProperties declares prompt, files, max_tool_calls and session_id;
                    // only prompt is required, and omitting session_id starts a new sub-agent.
                    putJsonArray("required") { delegateRequired(this) }
                },
                classification = ToolClassification.Destructive,
            ),
            McpTool(
                name = "task_plan",
                description = "Run a multi-step sub-agent plan: a small DAG (max 8 steps) of focused " +
                    "child tasks. Independent steps run concurrently (cap 2); dependent steps " +
                    "receive their dependencies' summaries. Each step may name a registry agent " +
                    "(agentId) whose tool scope NARROWS the child's tools — children never gain " +
                    "tools the parent lacks. Returns a per-step status table. Use 'task' for a " +
                    "single focused sub-task.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { orchestrateProperties(this) }
                    // Only plan is required; the plan's inner shape is given in its description
                    // rather than as nested properties.
                    putJsonArray("required") { orchestrateRequired(this) }
                },
                classification = ToolClassification.Destructive,
            ),

            // === WRITE / EDIT ===
            McpTool(
                name = "edit_file",
                description = "Edit a file by replacing old_text with new_text. When refactor preview staging is enabled, the change is queued for review in the Refactor Preview panel rather than written to disk immediately.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { editFileProperties(this) }
                    // path, old_text and new_text are required; rationale is optional and, per its
                    // description, is surfaced in the review panel.
                    putJsonArray("required") { editFileRequired(this) }
                },
                classification = ToolClassification.Destructive,
            ),
            McpTool(
                name = "write_file",
                description = "Create or overwrite a file with the given content. When refactor preview staging is enabled, the change is queued for review in the Refactor Preview panel rather than written to disk immediately.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Relative file path from project root")
                        }
                        putJsonObject("content") {
                            put("type", "string")
                            put("description", "Full file content")
                        }
                    }
                    // Inline schema: path and content are required, and no rationale property is
                    // offered for write_file.
                    putJsonArray("required") {
                        add(JsonPrimitive("path"))
                        add(JsonPrimitive("content"))
                    }
                },
                classification = ToolClassification.Destructive,
            ),

            // === HANDOFF (cross-AI session handoff) ===
            McpTool(
                name = "handoff_mint",
                description = "Mint a seldaro:// session-handoff URI so the current " +
                    "conversation can be resumed by a different AI client " +
                    "(Claude Desktop → Cursor, etc). Returns the URI plus an " +
                    "opaque handoff id the new client will pass to `handoff_claim` " +
                    "to retrieve the conversation summary.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { transferProperties(this) }
                    // transferProperties declares model, summary and from_client; transferRequired
                    // marks model and summary, leaving from_client optional.
                    putJsonArray("required") { transferRequired(this) }
                },
                classification = ToolClassification.Idempotent,
            ),
            McpTool(
                name = "handoff_claim",
                description = "Claim a previously-minted session handoff by id. " +
                    "Returns the summary, originating model and originating " +
                    "client so the new agent can seed its conversation. " +
                    "Idempotent — re-claiming the same id returns the same " +
                    "record until TTL (15 min) expires.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("id") {
                            put("type", "string")
                            put("description", "Handoff id from the `id` query param of the seldaro:// URI")
                        }
                    }
                    // The id is the only argument and is required.
                    putJsonArray("required") { add(JsonPrimitive("id")) }
                },
                classification = ToolClassification.Idempotent,
            ),

            // === OPEN-WORLD ===
            McpTool(
                name = "web_search",
                description = "Search the public web (via DuckDuckGo). Returns up to " +
                    "`max_results` title + url + snippet rows. Use this when the " +
                    "user's question depends on recent / external information the " +
                    "model wasn't trained on. Follow up with `page_fetch` to read " +
                    "the best result in detail.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Search query")
                        }
                        putJsonObject("max_results") {
                            // The 1 to 10 range and default of 5 exist only in the description;
                            // the schema carries no minimum or maximum.
                            put("type", "integer")
                            put("description", "1–10 (default 5)")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
                classification = ToolClassification.OpenWorld,
            ),
            McpTool(
                name = "page_fetch",
                description = "Fetch a web page and return its cleaned plain-text " +
                    "contents (HTML stripped to text, truncated to ~50k chars). " +
                    "Pair with `web_search` — search first, then fetch one or " +
                    "two best URLs. Only http(s) URLs supported.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("url") {
                            put("type", "string")
                            put("description", "Absolute http/https URL")
                        }
                    }
                    // url is required; its description limits it to absolute http or https URLs.
                    putJsonArray("required") { add(JsonPrimitive("url")) }
                },
                classification = ToolClassification.OpenWorld,
            ),

            // === SEMANTIC SEARCH ===
            McpTool(
                name = "semantic_search",
                description = "Search code by MEANING, not just keywords. Combines local " +
                    "embedding similarity (Ollama / engine — vectors never leave the " +
                    "machine) with the indexed text search and fuses both rankings. " +
                    "Each result carries file/line/snippet plus a matchType of " +
                    "semantic|text|both. Falls back to text-only results when no " +
                    "embedding provider is running.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { codeSearchProperties(this) }
                    // codeSearchProperties declares query, directory and limit; only query is
                    // required.
                    putJsonArray("required") { codeSearchRequired(this) }
                },
            ),

            // === DEEP CONTEXT ===
            McpTool(
                name = "seldaro_context",
                description = "ONE-CALL GROUNDING for a task. Fuses Seldaro's deep " +
                    "local intelligence — hybrid semantic+text search, symbol " +
                    "context (definition + callers + callees + tests), " +
                    "blast-radius/impact, design decisions from the knowledge " +
                    "graph, and the staged git diff — into one token-budgeted " +
                    "pack. Prefer it over sequencing the individual context " +
                    "tools yourself; it returns ready-to-use context in one " +
                    "round-trip. All local; nothing leaves the machine.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") { groundProperties(this) }
                    // groundProperties declares query, token_budget, include_diff and directory;
                    // only query is required.
                    putJsonArray("required") { groundRequired(this) }
                },
            ),

            // === CHAT MEMORY ===
            McpTool(
                name = "recall_conversation",
                description = "Search the user's stored AI chat history by meaning " +
                    "and get back the relevant question→answer turns — including " +
                    "ones that scrolled out of a long chat's context window. Pass " +
                    "a 'conversationId' to scope to one chat, or omit it to search " +
                    "across all of the user's conversations. Degrades to keyword " +
                    "search when no embedding provider is configured.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "What to recall from the chat history")
                        }
                        putJsonObject("conversationId") {
                            put("type", "string")
                            put(
                                "description",
                                "Optional: scope to one conversation id; omit to search all conversations",
                            )
                        }
                        putJsonObject("k") {
                            put("type", "integer")
                            // k is an integer described as 1 to 10 with default 5; as elsewhere,
                            // the bounds are text, not schema constraints.
                            put("description", "Max turns to return (1–10, default 5)")
                        }
                    }
                    // query is the only required argument; omitting conversationId searches across
                    // all conversations per the description.
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
            ),
        ) + packMcpTools()

    /** Dynamic pack tools as MCP tools. */
    private fun packMcpTools(): List<McpTool> =
        packTools.value.values.flatten().map { tool ->
            val readOnly = tool.spec.readOnly
            val method = tool.spec.method
            // Example: a spec with readOnly false and method "post" maps to Destructive, while the
            // same spec with readOnly true maps to ReadOnly whatever its method.
            val classification = packToolClassification(readOnly, method)
            // Pack tools appear in pack registration order and, within a pack, in materialization
            // order; the input schema is taken from the tool's own ToolDefinition.
            McpTool(
                name = tool.name,
                description = tool.spec.description,
                inputSchema = tool.toToolDefinition().inputSchema,
                classification = classification,
            )
        }

    /**
     * Map a pack spec to a [ToolClassification]: read-only endpoints are [ToolClassification.ReadOnly];
     * mutating endpoints are destructive or idempotent based on HTTP method (PUT/PATCH/DELETE are
     * idempotent, any other method is destructive).
     */
    private fun packToolClassification(readOnly: Boolean, method: String): ToolClassification {
        // readOnly is checked first, so a spec flagged read-only with method DELETE is still
        // ReadOnly.
        if (readOnly) return ToolClassification.ReadOnly
        // The method is upper-cased before matching, so "patch" and "PATCH" both give Idempotent;
        // any method not listed, such as POST or GET, falls to Destructive.
        return when (method.uppercase()) {
            "PUT", "PATCH", "DELETE" -> ToolClassification.Idempotent
            else -> ToolClassification.Destructive
        }
    }

    // Entry point for a client call. It times the call, runs it through a registry built for the
    // caller's surface, turns any non-cancellation exception into an "Error: ..." text and records
    // metrics. The result holds exactly one text content item, and its error flag comes only from
    // the text prefix.
    override suspend fun callTool(name: String, arguments: JsonObject?): ToolCallResult {
        // Wall-clock milliseconds; the duration taken from this start includes building the
        // registry, not only the tool's own execution.
        val startTime = Clock.System.now().toEpochMilliseconds()

        // A tool call runs under the surface the ambient principal is acting as; otherwise the
        // transport's caller identity decides, with MCP HTTP as the last fallback.
        val ambient = currentPrincipal()
        // The surface comes from the ambient principal first, then the transport caller's
        // identity, then MCP HTTP. Example: with no ambient principal and no callerIdentity, the
        // surface is MCP_HTTP and the principal below is an anonymous one for it.
        val surface = ambient?.surface ?: (callerIdentity?.surface ?: ToolSurfaceId.MCP_HTTP)
        // Same order for the principal, ending in an anonymous principal built for the surface
        // chosen above.
        val principal = ambient ?: callerIdentity?.principal ?: Principal.anonymous(surface)

        // The context carries the optional hook registry, self-verifier, file system, audit sink
        // and agent-execution switch; no active agent is set for a direct tool call.
        val ctx = ExecutionContext(
            surfaceId = surface,
            principal = principal,
            activeAgent = null,
            services = ExecutionServices(
                hookRegistry = hookRegistry,
                selfVerifier = selfVerifier,
                verifyFs = fileSystem,
                audit = audit,
                agentExecutionEnabled = agentExecutionEnabled,
            ),
        )
        val result = try {
            // Surface-correct registry for the caller's surface.
            val registry = buildToolRegistry(leafFor(surface), ctx)
            // A missing arguments object is replaced by an empty one, so the registry receives a
            // JsonObject on this path.
            registry.execute(name, arguments ?: JsonObject(emptyMap()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine actually stops; without this
            // clause the generic handler below would swallow it and return an error text. On the
            // JVM the coroutine CancellationException is this java.util.concurrent type.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes an ordinary error result, so a throwing tool yields an
            // error reply rather than a failed request; a null message is reported as "Unknown
            // error".
            Logger.e("ToolDispatcher", "Tool '$name' threw", e)
            "Error: ${e.message ?: "Unknown error"}"
        }
        // Texts starting with "Error:" or "Blocked by" count as errors. The check is
        // case-sensitive, so "error: x" is reported as a success.
        val isError = result.startsWith("Error:") || result.startsWith("Blocked by")
        val durationMs = Clock.System.now().toEpochMilliseconds() - startTime
        // Metrics receive the name, duration, success flag, the error text only on failure and the
        // full result text in both cases; with no metrics sink nothing is recorded.
        metrics?.recordToolCall(name, durationMs, !isError,
            error = if (isError) result else null,
            result = result,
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
        catalogLeaves.value[surface]?.let { return it }
        // With no catalog a fresh adapter is returned and nothing is cached, so a catalog that
        // becomes available later is used on the next call for that surface.
        val catalog = catalogProvider() ?: return McpDispatcherToolRegistryAdapter()
        // The leaf is fixed to the platform id read at this moment, while the cache key is the
        // surface alone.
        val leaf = CatalogToolRegistry(
            catalog = catalog,
            surface = surface,
            platform = currentPlatformId(),
        )
        // Publishes the new leaf by replacing the map; later calls for this surface take the fast
        // path above.
        catalogLeaves.value = catalogLeaves.value + (surface to leaf)
        return leaf
    }

    // Routes a tool name to its handler and returns the handler's result unchanged; it does no
    // timing, logging or metrics, which belong to callTool. Within this class its caller is the
    // registry adapter's execute. Names match exactly and case-sensitively; a name not listed
    // falls through to the pack tools and then to an "Unknown tool" error.
    internal suspend fun dispatchTool(name: String, arguments: JsonObject?): ToolCallResult {
        return when (name) {
            "store_context" -> handleStoreContext(arguments)
            "get_context" -> handleGetContext(arguments)
            "web_search" -> handleWebSearch(arguments)
            "page_fetch" -> handlePageFetch(arguments)
            "get_metrics" -> handleGetMetrics(arguments)
            "get_session_summary" -> handleGetSessionSummary()

            // File system tools
            "list_files" -> handleListFiles(arguments)
            "get_file" -> handleGetFile(arguments)
            "search_code" -> handleSearchCode(arguments)

            "create_entity" -> handleCreateEntity(arguments)
            "task" -> handleTask(arguments)

            // Knowledge graph / AST tools
            "get_project_overview" -> handleGetProjectOverview()
            "search_symbols" -> handleSearchSymbols(arguments)
            "get_file_structure" -> handleGetFileStructure(arguments)
            "get_symbol_usages" -> handleGetSymbolUsages(arguments)
            "get_dependency_graph" -> handleGetDependencyGraph(arguments)
            "relate_entities" -> handleRelateEntities(arguments)
            "get_imports" -> handleGetImports(arguments)

            "semantic_search" -> handleSemanticSearch(arguments)
            "get_chunk" -> handleGetChunk(arguments)

            "edit_file" -> {
                // Without a file system the edit cannot run, so the branch returns an error result
                // from dispatchTool without building the tool.
                val fs = fileSystem ?: return errorResult("Error: file system not available on this platform")
                // A new EditFile tool is built on each call, with a lambda that lists the
                // repository's directory paths and with the staging interceptor, which is null
                // when no pending-edits store is wired.
                val tool = AgentTool.EditFile(
                    fs,
                    { repository.fetchAllDirectories().map { it.path } },
                    mcpStagingInterceptor(),
                )
                val result = tool.execute(arguments ?: JsonObject(emptyMap()))
                // The tool signals failure only by an "Error:" prefix, mapped here to an error
                // result; any other text, including a staging confirmation, is a success.
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "analyze_impact" -> handleAnalyzeImpact(arguments)
            "write_file" -> {
                val fs = fileSystem ?: return errorResult("Error: file system not available on this platform")
                // Built like edit_file but with WriteFile; both take an interceptor over the same
                // pendingEditsStore, so staged writes and staged edits land in one store.
                val tool = AgentTool.WriteFile(fs,
                    { repository.fetchAllDirectories().map { it.path } },
                    mcpStagingInterceptor())
                val result = tool.execute(arguments ?: JsonObject(emptyMap()))
                if (result.startsWith("Error:")) errorResult(result) else textResult(result)
            }
            "format_file" -> handleFormatFile(arguments)
            "search_definitions" -> handleSearchDefinitions(arguments)
            "analyze_dependencies" -> handleAnalyzeDependencies(arguments)
            "analyze_inheritance" -> handleAnalyzeInheritance(arguments)
            "get_symbol_context" -> handleGetSymbolContext(arguments)
            "recall_conversation" -> handleRecallConversation(arguments)

            "run_tests" -> handleRunTests(arguments)

            "task_plan" -> handleTaskPlan(arguments)
            "update_context" -> handleUpdateContext(arguments)

            // Multi-agent handoff
            "handoff_mint" -> handleHandoffMint(arguments)
            "handoff_claim" -> handleHandoffClaim(arguments)

            "kg_record_decision" -> handleKgRecordDecision(arguments)
            // Recall of recorded decisions, scoped to a code-file path.
            "recall_decisions_for_file" -> handleRecallDecisionsForFile(arguments)
            "get_call_graph" -> handleGetCallGraph(arguments)

            // Code quality + git + reference tools
            "find_dead_code" -> handleFindDeadCode(arguments)
            "find_complex_files" -> handleFindComplexFiles(arguments)
            "find_references" -> handleFindReferences(arguments)
            "get_all_metrics" -> handleGetAllMetrics(arguments)
            "git_history" -> handleGitHistory(arguments)
            "git_blame" -> handleGitBlame(arguments)

            "seldaro_context" -> handleSeldaroContext(arguments)

            "search_context" -> handleSearchContext(arguments)

            // Other names go to the pack tools; names no pack handles get an error result.
            else -> dispatchPackTool(name, arguments)
                ?: ToolCallResult(
                    content = listOf(ToolContent(text = "Unknown tool: $name")),
                    isError = true,
                )
        }
    }

    /**
     * Runs the materialized pack tool named [name].
     *
     * @return a ToolCallResult if [name] matches a materialized pack
     * tool, or null when no pack tool has that name. A result text that
     * starts with "Error:" marks the call as an error.
     */
    private suspend fun dispatchPackTool(name: String, arguments: JsonObject?): ToolCallResult? {
        // Packs are searched in registration order and each pack's tools in order, taking the
        // first name match; if two packs expose one name, the earlier-registered pack's tool runs.
        // Returning null lets dispatchTool produce the Unknown tool error.
        val tool = packTools.value.values.flatten().firstOrNull { it.name == name } ?: return null
        // The tool came from the current snapshot, so unregistering its pack during this call does
        // not stop the execution.
        val result = tool.execute(arguments ?: JsonObject(emptyMap()))
        // Only the "Error:" prefix marks a pack result as an error here; callTool additionally
        // treats "Blocked by" texts as errors.
        return ToolCallResult(
            content = listOf(ToolContent(text = result)),
            isError = result.startsWith("Error:"),
        )
    }

    /**
     * [ToolRegistry] adapter over this dispatcher: lists its tools, treats
     * every tool that is not read-only (or unknown) as needing approval,
     * and flattens call results to text.
     */
    inner class McpDispatcherToolRegistryAdapter : ToolRegistry {
        /**
         * Rebuilds the list on each call and drops the classification, exposing only name,
         * description and schema.
         */
        override fun toolDefinitions(): List<ToolDefinition> = listTools().map {
            ToolDefinition(name = it.name, description = it.description, inputSchema = it.inputSchema)
        }

        /**
         * An unknown name yields null, which is not ReadOnly, so unknown tools require approval;
         * idempotent tools such as store_context require it too.
         */
        override fun requiresApproval(toolName: String): Boolean =
            listTools().firstOrNull { it.name == toolName }?.classification != ToolClassification.ReadOnly

        // Classified as the catalog classifies the dispatcher's tools, so a registry over this
        // view (a sub-agent's) gates each tool by its capabilities, not as an unknown provider's.
        override fun descriptor(toolName: String): ToolDescriptor? = listTools().firstOrNull { it.name == toolName }?.let {
            // The descriptor is derived from name, description, schema and the built-in
            // capabilities looked up by name; an unknown name returns null instead.
            ToolClassifier.classify(it.name, it.description, it.inputSchema, DispatcherToolSource.MCP_PROVIDER,
                builtinCapabilities = BuiltinToolCapabilities.of(it.name))
        }

        override suspend fun execute(name: String, arguments: JsonObject): String {
            // Calls dispatchTool directly rather than callTool, so calls through this adapter
            // record no metrics here and build no further registry.
            val result = dispatchTool(name, arguments)
            // Several content items are joined with newlines into one string.
            val text = result.content.joinToString("\n") { it.text }
            // Error results lacking a recognised prefix get "Error: " added, so a text-only caller
            // can still detect failure. Example: "Unknown tool: foo" with isError becomes "Error:
            // Unknown tool: foo", while "Blocked by ..." passes through unchanged.
            return if (result.isError && !text.startsWith("Error:") && !text.startsWith("Blocked by")) "Error: $text" else text
        }
    }

    /**
     * An [EditStagingInterceptor] that stages edits into this dispatcher's
     * own [pendingEditsStore].
     *
     * Returns null when no [pendingEditsStore] is configured. The
     * interceptor's [EditStagingInterceptor.isStagingEnabled] asks
     * [stagingEnabledProvider] on every call.
     */
    fun mcpStagingInterceptor(): EditStagingInterceptor? {
        // With no store there is nowhere to stage, so the file tools are given a null interceptor.
        val store = pendingEditsStore ?: return null
        return object : EditStagingInterceptor {
            /**
             * The provider is invoked on every check, so switching staging on or off applies to
             * the next edit without rebuilding anything.
             */
            override fun isStagingEnabled(): Boolean = stagingEnabledProvider()
            override suspend fun stage(
                filePath: String,
                originalContent: String?,
                newContent: String,
                rationale: String?,
            ): String {
                // The pending edit keeps the original content, which may be null, next to the new
                // content and rationale; its id comes from newPendingEdit.
                val edit = newPendingEdit(
                    filePath = filePath,
                    originalContent = originalContent,
                    newContent = newContent,
                    rationale = rationale,
                )
                // The edit is stored before the confirmation is built, so the id in the message
                // refers to an entry already in the store.
                store.stage(edit)
                // Shows only the first eight characters of the id; take(8) returns the whole id
                // when it is shorter.
                return "Staged edit to $filePath — see Refactor Preview to apply or revert. (id=${edit.id.take(8)})"
            }
            /**
             * Returns the newest pending edit's content for the exact path, or null when none is
             * pending. Example: pending edits with createdAtMs 100 and 200 return the content from
             * 200; edits in any other status are ignored. Matching is plain string equality, so
             * the same file written two different ways does not match.
             */
            override suspend fun readStaged(filePath: String): String? =
                store.edits.value
                    .filter { it.status == PendingEdit.Status.Pending && it.filePath == filePath }
                    .maxByOrNull { it.createdAtMs }
                    ?.newContent
        }
    }

    /** Context store for the caller's current key, looked up in the
     *  registry on every access — see [callerContextKey]. */
    internal val contextStore: ContextStore
        get() = contextStores.storeFor(callerContextKey())

    // Property schemas for the built-in tool list.
    private fun nameProperty(builder: JsonObjectBuilder) {
        // Shared symbol-name schema; get_chunk's symbol property gets it through
        // symbolQueryProperties.
        builder.put("type", "string")
        builder.put("description", "Symbol name (function, class, etc.)")
    }

    private fun readPathProperty(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", "Full or partial file path")
    }

    private fun readStartLineProperty(builder: JsonObjectBuilder) {
        builder.put("type", "integer")
        builder.put("description", "Start line (1-indexed). Omit for full file.")
    }

    private fun readEndLineProperty(builder: JsonObjectBuilder) {
        builder.put("type", "integer")
        builder.put("description", "End line (inclusive). Omit for full file.")
    }

    private fun readSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("path") { readPathProperty(this) }
        builder.putJsonObject("startLine") { readStartLineProperty(this) }
        builder.putJsonObject("endLine") { readEndLineProperty(this) }
    }

    private fun readRequired(builder: JsonArrayBuilder) {
        builder.add("path")
    }

    private fun searchSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("query") { put("type", "string"); put("description", "Text to search for") }
        builder.putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
        builder.putJsonObject("language") { put("type", "string"); put("description", "Filter by language (kotlin, swift, python, etc.)") }
        builder.putJsonObject("limit") { put("type", "integer"); put("description", "Max results (default: 100, hard cap: 1000)") }
    }

    private fun searchRequired(builder: JsonArrayBuilder) {
        builder.add("query")
    }

    private fun symbolSchema(builder: JsonObjectBuilder) {
        builder.putJsonObject("query") { put("type", "string"); put("description", "Symbol name to search for") }
        builder.putJsonObject("kind") { put("type", "string"); put("description", "Filter by kind: class, fun, struct, interface, enum, etc.") }
        builder.putJsonObject("directory") { put("type", "string"); put("description", "Filter by directory name") }
    }

    private fun symbolRequired(builder: JsonArrayBuilder) {
        builder.add("query")
    }

    // ── Input-schema blocks used by listTools ─────────────────────────
    // Each "Properties" builder fills a tool's `properties` object and each
    // "Required" builder fills its `required` array.

    private fun JsonObjectBuilder.symbolQueryFileProperty() {
        put("type", "string")
        put("description", "Optional file path to disambiguate")
    }

    // get_chunk's properties: symbol, described by nameProperty, and file, used only to pick among
    // same-named symbols.
    private fun JsonObjectBuilder.symbolQueryProperties() {
        putJsonObject("symbol") { nameProperty(this) }
        putJsonObject("file") { symbolQueryFileProperty() }
    }

    private fun JsonArrayBuilder.symbolQueryRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.fileFilterDirectoryProperty() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.fileFilterPatternProperty() {
        put("type", "string")
        put("description", "Glob pattern (e.g., '*.kt', 'src/**/*.swift')")
    }

    private fun JsonObjectBuilder.fileFilterLanguageProperty() {
        put("type", "string")
        put("description", "Filter by language")
    }

    // list_files filters for directory, glob pattern and language; no required helper pairs with
    // them, so all three stay optional.
    private fun JsonObjectBuilder.fileFilterProperties() {
        putJsonObject("directory") { fileFilterDirectoryProperty() }
        putJsonObject("pattern") { fileFilterPatternProperty() }
        putJsonObject("language") { fileFilterLanguageProperty() }
    }

    // Tool without arguments: its `properties` object stays empty.
    private fun JsonObjectBuilder.noArgumentProperties() {
    }

    private fun JsonObjectBuilder.importsFileProperty() {
        put("type", "string")
        put("description", "File path to get imports for")
    }

    private fun JsonObjectBuilder.importsDirectionProperty() {
        put("type", "string")
        put(
            "description",
            "'imports' (what this file imports) or 'imported_by' (what imports this file). Default: imports",
        )
    }

    // get_imports properties; direction's description names the accepted values 'imports' and
    // 'imported_by', with imports as the default.
    private fun JsonObjectBuilder.importsProperties() {
        putJsonObject("file") { importsFileProperty() }
        putJsonObject("direction") { importsDirectionProperty() }
    }

    private fun JsonArrayBuilder.importsRequired() {
        add("file")
    }

    private fun JsonObjectBuilder.contextSymbolProperty() {
        put("type", "string")
        put("description", "Symbol name to get context for")
    }

    private fun JsonObjectBuilder.contextFileProperty() {
        put("type", "string")
        put("description", "Optional file path to disambiguate")
    }

    // get_context properties: a required symbol, paired with an optional file that only narrows
    // which same-named symbol is meant.
    private fun JsonObjectBuilder.contextProperties() {
        putJsonObject("symbol") { contextSymbolProperty() }
        putJsonObject("file") { contextFileProperty() }
    }

    private fun JsonArrayBuilder.contextRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.decisionRecallSymbolProperty() {
        put("type", "string")
        put(
            "description",
            "Symbol name (function, class, etc.) — required",
        )
    }

    private fun JsonObjectBuilder.decisionRecallProperties() {
        putJsonObject("symbol") { decisionRecallSymbolProperty() }
    }

    private fun JsonArrayBuilder.decisionRecallRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.decisionRecordSymbolProperty() {
        put("type", "string")
        put("description", "Symbol the decision is about")
    }

    private fun JsonObjectBuilder.decisionRecordSummaryProperty() {
        put("type", "string")
        put("description", "Short headline summary of the decision (one line)")
    }

    private fun JsonObjectBuilder.decisionRecordRationaleProperty() {
        put("type", "string")
        put("description", "Why this decision was made — free text, multi-line OK")
    }

    // A boolean, unlike the three string fields; its description states a default of false and
    // ties it to the team-knowledge sync setting.
    private fun JsonObjectBuilder.decisionRecordShareProperty() {
        put("type", "boolean")
        put(
            "description",
            "Optional. When true, also queue the recorded decision " +
                "for an immediate team-knowledge push (requires the " +
                "'Sync team knowledge' setting to be on). Default false.",
        )
    }

    // kg_record_decision properties; the snake_case key decision_summary has to match the key the
    // handler reads.
    private fun JsonObjectBuilder.decisionRecordProperties() {
        putJsonObject("symbol") { decisionRecordSymbolProperty() }
        putJsonObject("decision_summary") { decisionRecordSummaryProperty() }
        putJsonObject("rationale") { decisionRecordRationaleProperty() }
        putJsonObject("share") { decisionRecordShareProperty() }
    }

    private fun JsonArrayBuilder.decisionRecordRequired() {
        // share is left out of the required list, so a call that omits it is valid.
        add("symbol"); add("decision_summary"); add("rationale")
    }

    private fun JsonObjectBuilder.decisionTimelinePathProperty() {
        put("type", "string")
        // Described as repo-relative so it matches the names of file entities in the knowledge
        // graph; an absolute path would not be that name.
        put("description", "Repo-relative path of the file (matches the `kind='file'` KG entity name)")
    }

    private fun JsonObjectBuilder.decisionTimelineMaxProperty() {
        put("type", "integer")
        put("description", "Max commits to return (default: 5)")
    }

    // recall_decisions_for_file properties: a required path and an optional max commit count.
    private fun JsonObjectBuilder.decisionTimelineProperties() {
        putJsonObject("path") { decisionTimelinePathProperty() }
        putJsonObject("max") { decisionTimelineMaxProperty() }
    }

    private fun JsonArrayBuilder.decisionTimelineRequired() {
        add("path")
    }

    private fun JsonObjectBuilder.fileLookupPathProperty() {
        put("type", "string")
        put("description", "Full or partial file path")
    }

    private fun JsonObjectBuilder.fileLookupProperties() {
        putJsonObject("path") { fileLookupPathProperty() }
    }

    private fun JsonArrayBuilder.fileLookupRequired() {
        add("path")
    }

    private fun JsonObjectBuilder.definitionNameProperty() {
        put("type", "string")
        put("description", "Symbol name to find the definition of")
    }

    private fun JsonObjectBuilder.definitionKindProperty() {
        put("type", "string")
        put("description", "Optional kind filter: class, fun, struct, etc.")
    }

    private fun JsonObjectBuilder.definitionProperties() {
        putJsonObject("name") { definitionNameProperty() }
        putJsonObject("kind") { definitionKindProperty() }
    }

    private fun JsonArrayBuilder.definitionRequired() {
        add("name")
    }

    private fun JsonObjectBuilder.referencesSymbolProperty() {
        put("type", "string")
        put("description", "Symbol name to find references for")
    }

    private fun JsonObjectBuilder.referencesLimitProperty() {
        put("type", "integer")
        put("description", "Max references to return (default: 100, hard cap: 1000)")
    }

    private fun JsonObjectBuilder.referencesDirectoryProperty() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    // find_references properties: symbol, limit and directory; the default of 100 and cap of 1000
    // live only in the limit's description.
    private fun JsonObjectBuilder.referencesProperties() {
        putJsonObject("symbol") { referencesSymbolProperty() }
        putJsonObject("limit") { referencesLimitProperty() }
        putJsonObject("directory") { referencesDirectoryProperty() }
    }

    private fun JsonArrayBuilder.referencesRequired() {
        add("symbol")
    }

    private fun JsonObjectBuilder.callGraphSymbolProperty() {
        put("type", "string")
        put("description", "Function name to get call graph for")
    }

    private fun JsonObjectBuilder.callGraphDirectionProperty() {
        put("type", "string")
        put("description", "'callers', 'callees', or 'both' (default: both)")
    }

    // get_call_graph properties: the function name and a direction of callers, callees or both.
    private fun JsonObjectBuilder.callGraphProperties() {
        putJsonObject("symbol") { callGraphSymbolProperty() }
        putJsonObject("direction") { callGraphDirectionProperty() }
    }

    private fun JsonArrayBuilder.callGraphRequired() {
        add("symbol")
    }

    // Fills the passed builder and returns it through apply; listTools ignores the return value.
    // path is described as absolute here, and rationale is the optional text for the review panel.
    private fun editFileProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to edit") }
        putJsonObject("old_text") { put("type", "string"); put("description", "Exact text to find") }
        putJsonObject("new_text") { put("type", "string"); put("description", "Replacement text") }
        putJsonObject("rationale") {
            put("type", "string")
            put("description", "Optional reason for the edit, surfaced in the review panel")
        }
    }
    // path, old_text and new_text must all be present; rationale is not listed.
    private fun editFileRequired(b: JsonArrayBuilder) = b.apply { add("path"); add("old_text"); add("new_text") }

    private fun writeFileProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to write") }
        putJsonObject("content") { put("type", "string"); put("description", "Content to write") }
        putJsonObject("rationale") {
            put("type", "string")
            put("description", "Optional reason for the write, surfaced in the review panel")
        }
    }
    private fun writeFileRequired(b: JsonArrayBuilder) = b.apply { add("path"); add("content") }

    // handoff_mint fields: model and summary are required by transferRequired, and from_client is
    // optional with 'unknown' as its described default.
    private fun transferProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("model") {
            put("type", "string")
            put("description", "Originating model id (e.g. claude-sonnet-4-6)")
        }
        putJsonObject("summary") {
            put("type", "string")
            put("description", "Conversation summary the receiving client should seed its first turn with")
        }
        putJsonObject("from_client") {
            put("type", "string")
            put("description", "Originating client tag (default: 'unknown'). E.g. claude-desktop, cursor, vscode.")
        }
    }
    private fun transferRequired(b: JsonArrayBuilder) = b.apply { add("model"); add("summary") }

    private fun sessionProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("id") {
            put("type", "string")
            put("description", "Handoff id (UUID) — the path segment from exampleapp://session/<id>")
        }
    }
    private fun sessionRequired(b: JsonArrayBuilder) = b.apply { add("id") }

    private fun searchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "Search query (natural language, English)")
        }
        putJsonObject("max_results") {
            put("type", "integer")
            put("description", "Max result rows (default 8, hard cap 20)")
        }
    }

    private fun fetchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("url") {
            put("type", "string")
            put("description", "Absolute http(s) URL")
        }
        putJsonObject("max_chars") {
            put("type", "integer")
            put("description", "Truncate cleaned text to N chars (default 50000)")
        }
    }
    private fun fetchRequired(b: JsonArrayBuilder) = b.apply { add("url") }

    // semantic_search properties; its described default of 10 and cap of 50 are tighter than the
    // 100 and 1000 described for find_references.
    private fun codeSearchProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "Natural-language or code query (e.g. 'where do we retry failed uploads')")
        }
        putJsonObject("directory") {
            put("type", "string")
            put("description", "Filter by directory name")
        }
        putJsonObject("limit") {
            put("type", "integer")
            put("description", "Max results (default: 10, hard cap: 50)")
        }
    }
    private fun codeSearchRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    // seldaro_context fields: token_budget is described with range 1000 to 16000 and default 8000,
    // and include_diff defaults to true. Per its description, omitting directory covers every
    // indexed project and skips the staged-diff section.
    private fun groundProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "The task or question to ground, in natural language.")
        }
        putJsonObject("token_budget") {
            put("type", "integer")
            put("description", "Max tokens for the pack (default 8000, range 1000-16000).")
        }
        putJsonObject("include_diff") {
            put("type", "boolean")
            put("description", "Include the staged `git diff --cached` summary (default true).")
        }
        putJsonObject("directory") {
            put("type", "string")
            put(
                "description",
                "Scope the pack to ONE indexed project, by name or by absolute path (a path inside the project works too). " +
                    "Omitted = every indexed project, and the staged-diff section is skipped because there is no single working tree. " +
                    "Pass your workspace root when you know it.",
            )
        }
    }
    private fun groundRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    private fun recallProperties(b: JsonObjectBuilder) = b.apply {
        putJsonObject("query") {
            put("type", "string")
            put("description", "What earlier topic / detail to recall")
        }
        putJsonObject("conversationId") {
            put("type", "string")
            put("description", "Scope to one conversation; omit to search across all chats")
        }
        putJsonObject("k") {
            put("type", "integer")
            put("description", "Max turns to recall (default 6, capped at 6)")
        }
    }
    private fun recallRequired(b: JsonArrayBuilder) = b.apply { add("query") }

    // Schema helpers.
    private fun JsonObjectBuilder.dependencyFileSchema() {
        put("type", "string")
        put("description", "File path to analyze dependencies for")
    }

    private fun JsonObjectBuilder.dependencyDirectionSchema() {
        put("type", "string")
        put("description", "'imports', 'imported_by', or 'both' (default: both)")
    }

    // analyze_dependencies properties: file plus a direction of imports, imported_by or both.
    private fun JsonObjectBuilder.dependencyParamsSchema() {
        putJsonObject("file") { dependencyFileSchema() }
        putJsonObject("direction") { dependencyDirectionSchema() }
    }

    private fun JsonArrayBuilder.dependencyRequiredList() {
        add("file")
    }

    private fun JsonObjectBuilder.inheritanceSymbolSchema() {
        put("type", "string")
        put("description", "Type name to analyze inheritance for")
    }

    private fun JsonObjectBuilder.inheritanceDirectionSchema() {
        put("type", "string")
        put("description", "'parents', 'children', or 'both' (default: both)")
    }

    // analyze_inheritance properties: the type name plus a direction of parents, children or both.
    private fun JsonObjectBuilder.inheritanceParamsSchema() {
        putJsonObject("symbol") { inheritanceSymbolSchema() }
        putJsonObject("direction") { inheritanceDirectionSchema() }
    }

    private fun JsonArrayBuilder.inheritanceRequiredList() {
        add("symbol")
    }

    private fun JsonObjectBuilder.metricsFileSchema() {
        put("type", "string")
        put("description", "File path to get metrics for. Omit for project summary.")
    }

    private fun JsonObjectBuilder.metricsDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    // get_metrics properties; neither is required, and directory filters by directory name.
    private fun JsonObjectBuilder.metricsParamsSchema() {
        putJsonObject("file") { metricsFileSchema() }
        putJsonObject("directory") { metricsDirectorySchema() }
    }

    private fun JsonObjectBuilder.searchDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.searchLimitSchema() {
        put("type", "integer")
        put("description", "Max results (default: 50)")
    }

    private fun JsonObjectBuilder.searchParamsSchema() {
        putJsonObject("directory") { searchDirectorySchema() }
        putJsonObject("limit") { searchLimitSchema() }
    }

    private fun JsonObjectBuilder.thresholdSchema() {
        put("type", "integer")
        put("description", "Min complexity threshold (default: 10)")
    }

    private fun JsonObjectBuilder.thresholdLimitSchema() {
        put("type", "integer")
        put("description", "Max results (default: 20)")
    }

    private fun JsonObjectBuilder.thresholdParamsSchema() {
        putJsonObject("threshold") { thresholdSchema() }
        putJsonObject("limit") { thresholdLimitSchema() }
    }

    private fun JsonObjectBuilder.impactSymbolSchema() {
        put("type", "string")
        put("description", "Symbol name to analyze impact for")
    }

    // analyze_impact takes only the symbol to assess.
    private fun JsonObjectBuilder.impactParamsSchema() {
        putJsonObject("symbol") { impactSymbolSchema() }
    }

    private fun JsonArrayBuilder.impactRequiredList() {
        add("symbol")
    }

    private fun JsonObjectBuilder.graphDirectorySchema() {
        put("type", "string")
        put("description", "Directory name to get dependency graph for")
    }

    private fun JsonObjectBuilder.graphFileSchema() {
        put("type", "string")
        put("description", "File path to get dependencies for")
    }

    private fun JsonObjectBuilder.graphParamsSchema() {
        putJsonObject("directory") { graphDirectorySchema() }
        putJsonObject("file") { graphFileSchema() }
    }

    private fun JsonObjectBuilder.filterDirectorySchema() {
        put("type", "string")
        put("description", "Filter by directory name")
    }

    private fun JsonObjectBuilder.filterParamsSchema() {
        putJsonObject("directory") { filterDirectorySchema() }
    }

    private fun JsonObjectBuilder.fileOrDirFileSchema() {
        put("type", "string")
        put("description", "Relative or full file path")
    }

    private fun JsonObjectBuilder.projectDirectorySchema() {
        put("type", "string")
        put("description", "Project directory name")
    }

    // git_blame properties; file accepts relative or full paths and directory names the project.
    private fun JsonObjectBuilder.fileDirParamsSchema() {
        putJsonObject("file") { fileOrDirFileSchema() }
        putJsonObject("directory") { projectDirectorySchema() }
    }

    private fun JsonArrayBuilder.fileRequiredList() {
        add("file")
    }

    // --- History Tools ---

    private fun JsonObjectBuilder.historyFileSchema() {
        put("type", "string")
        put("description", "Optional file path to get history for a specific file")
    }

    private fun JsonObjectBuilder.historyDirectorySchema() {
        put("type", "string")
        put("description", "Project directory name")
    }

    private fun JsonObjectBuilder.historyModeSchema() {
        put("type", "string")
        put("description", "Mode: 'commits' (default), 'contributors', 'hotspots'")
    }

    private fun JsonObjectBuilder.historyLimitSchema() {
        put("type", "integer")
        put("description", "Max results to return (default 20)")
    }

    // git_history properties; mode picks commits, contributors or hotspots, with commits as
    // default and a limit default of 20.
    private fun JsonObjectBuilder.historyParamsSchema() {
        putJsonObject("file") { historyFileSchema() }
        putJsonObject("directory") { historyDirectorySchema() }
        putJsonObject("mode") { historyModeSchema() }
        putJsonObject("limit") { historyLimitSchema() }
    }

    // --- Context Tools ---

    private fun JsonObjectBuilder.scopeSchema() {
        put("type", "string")
        put("description", "SESSION (this conversation), PROJECT (this codebase), GLOBAL (cross-project)")
    }

    private fun JsonObjectBuilder.categorySchema() {
        put("type", "string")
        put("description", "DECISION, FINDING, ARCHITECTURE, BUG, TASK, or NOTE")
    }

    private fun JsonObjectBuilder.contentSchema() {
        put("type", "string")
        put("description", "The context to store")
    }

    private fun JsonObjectBuilder.tagItemSchema() {
        put("type", "string")
    }

    // An array whose items are strings; store_context does not require it.
    private fun JsonObjectBuilder.tagsSchema() {
        put("type", "array")
        putJsonObject("items") { tagItemSchema() }
    }

    // store_context properties: scope, category, content and tags, each resolved to the
    // instance-level extension builders above.
    private fun JsonObjectBuilder.storeParamsSchema() {
        putJsonObject("scope") { scopeSchema() }
        putJsonObject("category") { categorySchema() }
        putJsonObject("content") { contentSchema() }
        putJsonObject("tags") { tagsSchema() }
    }

    // scope, category and content are required; tags may be omitted.
    private fun JsonArrayBuilder.storeRequiredList() {
        add("scope")
        add("category")
        add("content")
    }

    private fun JsonObjectBuilder.querySchema() {
        put("type", "string")
        put("description", "Search query")
    }

    private fun JsonObjectBuilder.searchScopeSchema() {
        put("type", "string")
        put("description", "Filter: SESSION, PROJECT, or GLOBAL")
    }

    private fun JsonObjectBuilder.searchCategorySchema() {
        put("type", "string")
        put("description", "Filter: DECISION, FINDING, ARCHITECTURE, BUG, TASK, NOTE")
    }

    // Schema builders written as plain functions taking a builder; they read no dispatcher state,
    // and listTools passes its builder to them explicitly from inside its lambdas.
    companion object {
        // Input-schema builders for the tool definitions.
        private fun queryParamSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Search query")
        }

        /**
         * search_context scope values, written in lower case: project, module, function, agent,
         * run and global.
         */
        private fun scopeSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "One of: project, module, function, agent, run, global")
        }

        private fun categorySchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Optional: filter by category")
        }

        /**
         * search_context limit, described with a default of ten results.
         */
        private fun limitSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            builder.put("description", "Max results (default 10)")
        }

        /**
         * search_context properties; listTools reaches this through the explicit Companion
         * qualifier.
         */
        private fun searchProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("query") { queryParamSchema(this) }
            builder.putJsonObject("scope") { scopeSchema(this) }
            builder.putJsonObject("category") { categorySchema(this) }
            builder.putJsonObject("limit") { limitSchema(this) }
        }

        /**
         * query is the only argument search_context requires.
         */
        private fun searchRequired(builder: JsonArrayBuilder) {
            builder.add("query")
        }

        private fun idSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Context entry ID")
        }

        /**
         * update_context's content property declares a type but no description.
         */
        private fun contentSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        /**
         * Statuses accepted by update_context, as listed in its description: ACTIVE, SUPERSEDED or
         * ARCHIVED.
         */
        private fun statusSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "ACTIVE, SUPERSEDED, or ARCHIVED")
        }

        /**
         * update_context properties: the entry id plus the content and status that may be changed.
         */
        private fun contextEntryProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("id") { idSchema(this) }
            builder.putJsonObject("content") { contentSchema(this) }
            builder.putJsonObject("status") { statusSchema(this) }
        }

        /**
         * Only id is required, so a call may change just content or just status.
         */
        private fun contextEntryRequired(builder: JsonArrayBuilder) {
            builder.add("id")
        }

        private fun nameSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Entity name (unique)")
        }

        private fun typeSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Entity type: service, module, pattern, decision, person, bug, etc.")
        }

        private fun observationItemSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun observationsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "array")
            builder.putJsonObject("items") { observationItemSchema(this) }
            builder.put("description", "Facts about this entity")
        }

        private fun entityProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("name") { nameSchema(this) }
            builder.putJsonObject("type") { typeSchema(this) }
            builder.putJsonObject("observations") { observationsSchema(this) }
        }

        private fun entityRequired(builder: JsonArrayBuilder) {
            builder.add("name")
            builder.add("type")
            builder.add("observations")
        }

        private fun fromSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Source entity name")
        }

        private fun toSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Target entity name")
        }

        private fun relationSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Relationship type in active voice")
        }

        /**
         * relate_entities properties: source entity, target entity and the relationship label.
         */
        private fun relationProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("from") { fromSchema(this) }
            builder.putJsonObject("to") { toSchema(this) }
            builder.putJsonObject("relation") { relationSchema(this) }
        }

        /**
         * All three are required; a relation without either endpoint or a label is rejected by the
         * schema.
         */
        private fun relationRequired(builder: JsonArrayBuilder) {
            builder.add("from")
            builder.add("to")
            builder.add("relation")
        }

        /**
         * Leaves the builder untouched, producing the empty properties object used by
         * get_session_summary.
         */
        private fun emptyProperties(builder: JsonObjectBuilder) {
            // no properties
        }

        private fun commandSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Test command to run (auto-detected if omitted)")
        }

        private fun filterSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Test name filter pattern. Allowed characters: A-Z a-z 0-9 _ . *")
        }

        private fun runTestsProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("command") { commandSchema(this) }
            builder.putJsonObject("filter") { filterSchema(this) }
        }

        private fun pathSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "File path to format")
        }

        private fun formatProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("path") { pathSchema(this) }
        }

        private fun formatRequired(builder: JsonArrayBuilder) {
            builder.add("path")
        }

        private fun symbolNameSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        private fun filePathSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Optional: limit search to a specific file")
        }

        /**
         * get_symbol_usages properties: symbol_name, which carries no description, and file_path,
         * which limits the search to one file.
         */
        private fun findSymbolProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("symbol_name") { symbolNameSchema(this) }
            builder.putJsonObject("file_path") { filePathSchema(this) }
        }

        /**
         * symbol_name is required; file_path may be omitted to search every file.
         */
        private fun findSymbolRequired(builder: JsonArrayBuilder) {
            builder.add("symbol_name")
        }

        /**
         * The same field carries the initial task or, when session_id is set, the follow-up
         * message for the existing sub-agent.
         */
        private fun promptSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Task description (or follow-up message, when 'session_id' is set) handed to the sub-agent as its next user message")
        }

        private fun filesItemSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            // no description
        }

        /**
         * Optional array of file paths to preload into the sub-agent's context; each item is a
         * plain string.
         */
        private fun filesSchema(builder: JsonObjectBuilder) {
            builder.put("type", "array")
            builder.putJsonObject("items") { filesItemSchema(this) }
            builder.put("description", "Optional file paths to preload into the sub-agent's context")
        }

        /**
         * Described default of 20 tool calls; on a continuation the value is ignored, since the
         * cap is fixed when the session is created.
         */
        private fun maxToolCallsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            builder.put("description", "Optional cap on tool calls the sub-agent may make. Default: 20. Ignored on a continuation — the cap is set once, for the whole session, at creation.")
        }

        /**
         * Omitting the id spawns a fresh sub-agent; unknown or expired ids are described as
         * returning an error.
         */
        private fun sessionIdSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Optional. Omit to spawn a fresh sub-agent. Supply the 'session_id' from an earlier 'task' result to continue that same sub-agent with its context intact. Unknown or expired ids return an error — start a new task without session_id in that case.")
        }

        /**
         * task properties: prompt, files, max_tool_calls and session_id.
         */
        private fun delegateProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("prompt") { promptSchema(this) }
            builder.putJsonObject("files") { filesSchema(this) }
            builder.putJsonObject("max_tool_calls") { maxToolCallsSchema(this) }
            builder.putJsonObject("session_id") { sessionIdSchema(this) }
        }

        /**
         * prompt is the only argument task requires.
         */
        private fun delegateRequired(builder: JsonArrayBuilder) {
            builder.add("prompt")
        }

        /**
         * Declared only as an object; the step shape lives in the description, not in nested
         * properties, so the schema does not check it. Example: steps a and b where b has
         * dependsOn ["a"] form a two-step plan in which b receives a's summary.
         */
        private fun planSchema(builder: JsonObjectBuilder) {
            builder.put("type", "object")
            builder.put("description", "The plan: {\"steps\":[{\"id\":string,\"task\":string,\"agentId\"?:string,\"dependsOn\"?:[string],\"filesFromSteps\"?:boolean}]}. ids unique; dependsOn refs must exist; graph must be acyclic; max 8 steps.")
        }

        /**
         * The budget is described as split evenly across steps: the default 40 over four steps
         * gives ten calls each.
         */
        private fun planMaxToolCallsSchema(builder: JsonObjectBuilder) {
            builder.put("type", "integer")
            builder.put("description", "Optional plan-level tool-call budget, split evenly across steps. Default: 40")
        }

        /**
         * Optional model id for step sub-agents, described as defaulting to the caller's
         * selection.
         */
        private fun modelSchema(builder: JsonObjectBuilder) {
            builder.put("type", "string")
            builder.put("description", "Model id for the step sub-agents. Defaults to the caller's selection.")
        }

        /**
         * task_plan properties: plan, max_tool_calls and model.
         */
        private fun orchestrateProperties(builder: JsonObjectBuilder) {
            builder.putJsonObject("plan") { planSchema(this) }
            builder.putJsonObject("max_tool_calls") { planMaxToolCallsSchema(this) }
            builder.putJsonObject("model") { modelSchema(this) }
        }

        /**
         * plan is the only argument task_plan requires.
         */
        private fun orchestrateRequired(builder: JsonArrayBuilder) {
            builder.add("plan")
        }
    }
}

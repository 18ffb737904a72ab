package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ToolClassification
import com.seldaro.ai.packs.PackToolHost
import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Serves as both the ToolDispatcher and the PackToolHost. Every parameter after agentTaskRunner
 * has a default, so a dispatcher can be built from the first four collaborators alone.
 * handoffStore and webPageFetcher default to a new instance per dispatcher, so two dispatchers
 * share no handoff state unless the same store is passed to both. The provider parameters are
 * functions rather than values, so each call can return a value that changed after construction.
 */
class ToolDispatcherImpl(
    private val indexer: ProjectIndexer,
    private val gitAnalyzer: GitAnalyzer,
    private val codeExecutor: CodeExecutor,
    private val agentTaskRunner: AgentTaskRunner,
    private val stagingSink: StagingSink? = null,
    private val stagingEnabled: () -> Boolean = { false },
    private val taskProgressSink: AgentTaskProgressSink? = null,
    private val projectRootsForTasks: () -> List<File> = { emptyList() },
    private val handoffStore: HandoffStore = HandoffStore(),
    private val projectPathProvider: () -> String? = { null },
    private val chatMessageProvider: () -> List<com.seldaro.ai.data.entities.ChatMessageEntity> =
        { emptyList() },
    private val chatModelProvider: () -> String? = { null },
    private val webSearch: WebSearchClient? = null,
    private val webPageFetcher: WebPageFetcher = WebPageFetcher(),
    private val projectScope: () -> com.seldaro.ai.mcpserver.ProjectScope =
        { com.seldaro.ai.mcpserver.ProjectScope.none() },
    private val compactionFirer: com.seldaro.ai.mcp.PreCompactionFirer? = null,
    private val contextStore: ContextStore? = null,
    private val sessionManager: SessionManager? = null,
    private val installedPacksRepository: com.seldaro.ai.packs.InstalledPacksRepository? = null,
    private val onServerToolDispatched: ((name: String, argsJson: String) -> Unit)? = null,
    private val searchSettingsRepository: com.seldaro.ai.settings.SearchSettingsRepository? = null,
    private val settingsRepository: com.seldaro.ai.settings.SettingsRepository? = null,
    private val activitySink: ToolStatusSink = ToolStatusSink.NONE,
    private val remoteConsentGate: com.seldaro.ai.remote.RemoteConsentGate? = null,
    private val imageOcrSink: ImageOcrSink? = null,
) : ToolDispatcher, PackToolHost {

    // Kotlin runs property initializers in declaration order, so `this` reaches
    // AgentTaskRunnerImpl before the rest of the dispatcher is constructed. The runner must not
    // call back into parentDispatcher until construction has finished. Sub-agent tool calls are
    // then routed through this same dispatcher instance.
    private val taskRunner = AgentTaskRunnerImpl(
        parentDispatcher = this,
        parentAgentTaskRunner = agentTaskRunner,
        builtInToolNames = builtInToolNames,
        taskProgressSink = taskProgressSink,
    )

    // The whole catalogue is rebuilt on every call, and packMcpTools() is evaluated again each
    // time. Pack tools installed after construction therefore appear on the next listing. Built-in
    // tools always come before pack tools. The concatenation removes no duplicates, so a pack tool
    // with a built-in's name would be listed twice.
    override fun listTools(): List<McpTool> =
        listOf(
            // === SEARCH & INDEX ===
            McpTool(
                name = "search_code",
                description = "Search code across all indexed files. Returns relevant snippets with line numbers and context — not full files. Saves tokens by showing only matching sections.",
                inputSchema = buildJsonObject {
                    // Every inputSchema follows one JSON Schema shape: "type": "object", a
                    // "properties" map, and a "required" array naming the keys a caller must send.
                    // Here only query is required, and directory may be left out.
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
                        putJsonObject("startLine") {
                            put("type", "number")
                            put("description", "Optional: start line (1-based)")
                        }
                        putJsonObject("endLine") {
                            put("type", "number")
                            put("description", "Optional: end line (inclusive)")
                        }
                    }
                    // Only path is required. The two bounds are optional and independent, and
                    // nothing in the schema requires endLine to be at least startLine.
                    putJsonArray("required") { add(JsonPrimitive("path")) }
                },
            ),
            McpTool(
                name = "get_chunk",
                description = "Get just a function or class body by symbol name. Returns only the relevant code block — 90% fewer tokens than reading the full file.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("symbolName") {
                            put("type", "string")
                            put("description", "Name of the function, class, or method to retrieve")
                        }
                        putJsonObject("filePath") {
                            put("type", "string")
                            put("description", "Optional: narrow to a specific file")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("symbolName")) }
                },
            ),
            McpTool(
                name = "list_files",
                description = "List indexed files with metadata. Filter by directory, glob pattern, or language.",
                inputSchema = buildJsonObject {
                    // list_files declares no required array, so an empty arguments object passes
                    // the schema and every filter is optional.
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("directory") {
                            put("type", "string")
                            put("description", "Limit to files in this directory")
                        }
                        putJsonObject("glob") {
                            put("type", "string")
                            put("description", "File glob pattern (e.g. '*.kt', 'src/**/*.ts')")
                        }
                    }
                },
            ),
            McpTool(
                name = "get_project_overview",
                description = "Get a summary of all indexed directories with file counts per language, total symbols, and indexing status.",
                inputSchema = buildJsonObject {
                    // An empty "properties" map with no required array describes a tool that takes
                    // no arguments while keeping a valid object schema. get_all_metrics uses the
                    // same shape.
                    put("type", "object")
                    putJsonObject("properties") {}
                },
            ),
            McpTool(
                name = "get_imports",
                description = "Get imports for a file, or find which files import a given file. Useful for understanding dependencies.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("filePath") {
                            put("type", "string")
                            put("description", "File to get imports for")
                        }
                        // reverse is optional. It switches the question from this file's imports
                        // to the files that import it.
                        putJsonObject("reverse") {
                            put("type", "boolean")
                            put("description", "When true, find files that import the given file")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("filePath")) }
                },
            ),
            McpTool(
                name = "get_context",
                description = "Get full context for a symbol: its definition, the file it's in, its imports, and files that reference it. One call replaces multiple file reads.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("symbolName") {
                            put("type", "string")
                            put("description", "Symbol to get context for")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("symbolName")) }
                },
            ),
            // Symbol-context bundle
            McpTool(
                name = "get_symbol_context",
                description = "Symbol-aware context bundle for a single symbol: definition chunk + deduplicated callers + distinct callees + test files that touch it, in stable order. One call replaces a search_code + find_references + get_call_graph round-trip.",
                inputSchema = buildJsonObject {
                    // This tool uses "name" as its key. get_context and get_chunk use "symbolName"
                    // for the same kind of value. Callers must send exactly the key each schema
                    // declares.
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("name") {
                            put("type", "string")
                            put("description", "Symbol name (e.g. 'AuthService', 'parseToken')")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("name")) }
                },
            ),
            McpTool(
                name = "kg_record_decision",
                description = "Record a decision/rationale in the local knowledge graph. Writes a 'rationale' entity for the supplied symbol and a 'rationale_for' relation pointing at the symbol entity. Seed primitive for the learn-from-PR feature.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("commitSha") {
                            put("type", "string")
                            put("description", "Commit sha (or any stable id) the decision is attached to")
                        }
                        putJsonObject("symbol") {
                            put("type", "string")
                            put("description", "Optional: the symbol the decision applies to")
                        }
                        putJsonObject("rationale") {
                            put("type", "string")
                            put("description", "One-to-three sentences explaining the why")
                        }
                        putJsonObject("alternativesRejected") {
                            put("type", "array")
                            // Each rejected alternative is a plain string; the array has no
                            // description of its own.
                            putJsonObject("items") { put("type", "string") }
                        }
                        putJsonObject("authorId") {
                            put("type", "string")
                            put("description", "Optional team-member id; resolved from @Tool arg if absent")
                        }
                    }
                    // Only commitSha and rationale are required. symbol, alternativesRejected and
                    // authorId may all be omitted.
                    putJsonArray("required") {
                        add(JsonPrimitive("commitSha"))
                        add(JsonPrimitive("rationale"))
                    }
                },
                classification = ToolClassification.idempotent,
            ),
            // Learn-from-PR recall
            McpTool(
                name = "recall_decisions_for_file",
                description = "Recall recent commits that touched the given file from the Theme-E2 learn-from-PR knowledge graph. Returns the most recent N commits in markdown (subject + sha + date). Use this when the user asks 'why did we change this file?' or 'what was the last decision about <path>?'",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Repo-relative path to recall decisions for")
                        }
                        // k is an integer whose 1–20 range and default of 5 exist only in the
                        // description. The schema carries no minimum, maximum or default, so it
                        // does not enforce them.
                        putJsonObject("k") {
                            put("type", "integer")
                            put("description", "Maximum commits to return (1–20, default 5)")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("path")) }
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
                        // The allowed kinds are listed only in the description. Without an enum,
                        // any string passes the schema.
                        putJsonObject("kind") {
                            put("type", "string")
                            put("description", "Optional: CLASS, INTERFACE, FUNCTION, VARIABLE")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("name")) }
                },
            ),
            McpTool(
                name = "find_references",
                description = "Find all usages of a symbol across files. Shows where a class, function, or variable is referenced — one indexed call instead of repo-wide grep, no file reads.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("name") {
                            put("type", "string")
                            put("description", "Symbol name to find references to")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("name")) }
                },
            ),
            McpTool(
                name = "get_call_graph",
                description = "Get callers and callees of a function. Shows the call graph neighborhood — structural insight plain text search cannot produce.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("functionName") {
                            put("type", "string")
                            put("description", "Function name to get call graph for")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("functionName")) }
                },
            ),
            McpTool(
                name = "analyze_dependencies",
                description = "Show what a file depends on (imports) and what depends on it (imported by).",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("filePath") {
                            put("type", "string")
                            put("description", "File path to analyze dependencies for")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("filePath")) }
                },
            ),
            McpTool(
                name = "analyze_inheritance",
                description = "Show type hierarchy — parents (superclasses/interfaces) and children (subclasses/implementations).",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("typeName") {
                            put("type", "string")
                            put("description", "Type name to analyze inheritance for")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("typeName")) }
                },
            ),
            McpTool(
                name = "get_metrics",
                description = "Get code metrics for a file or entire project. Includes LOC, complexity, function counts, comment ratio.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("filePath") {
                            put("type", "string")
                            put("description", "Optional: specific file. Omit for project-wide metrics.")
                        }
                    }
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
                    putJsonObject("properties") {
                        putJsonObject("symbolName") {
                            put("type", "string")
                            put("description", "Symbol to analyze impact for")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("symbolName")) }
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
                    putJsonObject("properties") {}
                },
            ),
            McpTool(
                name = "git_blame",
                description = "Get git blame information for a file. Shows who last modified each line, when, and the commit hash.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "File path relative to project root")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("path")) }
                },
            ),
            McpTool(
                name = "git_history",
                description = "Get git commit history for a file or repository. Shows recent commits with author, date, and message. Also provides contributor stats and change hotspots.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Optional: file path. Omit for repo-wide history.")
                        }
                        putJsonObject("maxCount") {
                            put("type", "number")
                            put("description", "Max commits to return (default 20)")
                        }
                    }
                },
            ),

            // === CONTEXT & MEMORY ===
            McpTool(
                name = "store_context",
                description = "Store progressive context as you work — decisions, findings, architecture notes, bugs, tasks. Context persists across tool calls and can be recalled later via search_context.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("key") {
                            put("type", "string")
                            put("description", "Unique identifier for this context entry")
                        }
                        // This "type" is an argument the caller sends. The "type" put one level up
                        // is the JSON Schema keyword that makes the schema an object. The allowed
                        // entry types appear only in the description; there is no enum, so any
                        // string passes the schema.
                        putJsonObject("type") {
                            put("type", "string")
                            put("description", "Entry type: DECISION, FINDING, ARCHITECTURE, BUG, SYMBOL, PATTERN, DEPENDENCY, ENTITY, TASK_PROGRESS, PLAN")
                        }
                        putJsonObject("content") {
                            put("type", "string")
                            put("description", "Context content")
                        }
                        putJsonObject("tags") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "string")
                            }
                            put("description", "Optional tags for filtering")
                        }
                        putJsonObject("sessionId") {
                            put("type", "string")
                            put("description", "Optional: associate with a session")
                        }
                    }
                    // key, type and content are required. tags and sessionId are optional.
                    putJsonArray("required") {
                        add(JsonPrimitive("key"))
                        add(JsonPrimitive("type"))
                        add(JsonPrimitive("content"))
                    }
                },
                classification = ToolClassification.idempotent,
            ),
            McpTool(
                name = "search_context",
                description = "Search accumulated context by keyword. Returns matching entries ranked by recency. Use to recall earlier findings, decisions, or notes.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Search query — matches content, key, and tags")
                        }
                        putJsonObject("type") {
                            put("type", "string")
                            put("description", "Optional: filter by entry type")
                        }
                        putJsonObject("tag") {
                            put("type", "string")
                            put("description", "Optional: filter by tag")
                        }
                        putJsonObject("sessionId") {
                            put("type", "string")
                            put("description", "Optional: filter by session")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
            ),
            McpTool(
                name = "update_context",
                description = "Update a context entry's content or status. Use SUPERSEDED when new info replaces old, ARCHIVED when no longer relevant.",
                inputSchema = buildJsonObject {
                    // update_context is classified destructive because its content or status
                    // replaces what an existing entry held. store_context and create_entity are
                    // classified idempotent.
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("key") {
                            put("type", "string")
                            put("description", "Key of the entry to update")
                        }
                        putJsonObject("content") {
                            put("type", "string")
                            put("description", "New content")
                        }
                        putJsonObject("status") {
                            put("type", "string")
                            put("description", "New status: ACTIVE, SUPERSEDED, ARCHIVED, COMPLETED, IN_PROGRESS")
                        }
                    }
                    // Only key is required. As far as the schema goes, a call may change content,
                    // status, both, or neither.
                    putJsonArray("required") { add(JsonPrimitive("key")) }
                },
                classification = ToolClassification.destructive,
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
                        // The entity types are listed only in the description. Without an enum,
                        // the schema accepts any type name.
                        putJsonObject("type") {
                            put("type", "string")
                            put("description", "Entity type: repo, package, service, class, interface, function, database, api_endpoint, docker_service, cicd_pipeline, external_system, infrastructure, concept, library, pattern, module, file, data_model, schema, architecture, design_decision, coding_rule, developer, requirement, bug, feature")
                        }
                        putJsonObject("observations") {
                            put("type", "array")
                            putJsonObject("items") {
                                put("type", "string")
                            }
                            // observations is optional, so an entity can be created with a name
                            // and type alone. Per the tool description, observations on an
                            // existing entity are appended.
                            put("description", "Facts about this entity")
                        }
                    }
                    putJsonArray("required") {
                        add(JsonPrimitive("name"))
                        add(JsonPrimitive("type"))
                    }
                },
                classification = ToolClassification.idempotent,
            ),
            McpTool(
                name = "relate_entities",
                description = "Create a directed relationship between two knowledge graph entities. Use active voice: depends_on, implements, caused_by, part_of, etc.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("from") {
                            put("type", "string")
                            put("description", "Source entity name")
                        }
                        putJsonObject("to") {
                            put("type", "string")
                            put("description", "Target entity name")
                        }
                        putJsonObject("relationType") {
                            put("type", "string")
                            // The relationship names are suggestions in text, not an enum, so
                            // other relation names pass the schema.
                            put("description", "Relationship: depends_on, imports, implements, extends, calls, part_of, replaces, deployed_on, communicates_with, related_to, contains, owned_by")
                        }
                        putJsonObject("description") {
                            put("type", "string")
                            put("description", "Optional description of the relationship")
                        }
                    }
                    // All three fields are required. The relation runs from "from" to "to", so
                    // swapping them reverses its meaning.
                    putJsonArray("required") {
                        add(JsonPrimitive("from"))
                        add(JsonPrimitive("to"))
                        add(JsonPrimitive("relationType"))
                    }
                },
                classification = ToolClassification.idempotent,
            ),
            McpTool(
                name = "get_session_summary",
                description = "Get a summary of all context and knowledge accumulated in the current session.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("sessionId") {
                            put("type", "string")
                            put("description", "Optional: session to summarize. Omit for current session.")
                        }
                    }
                },
            ),

            // === BUILD & TEST ===
            McpTool(
                name = "run_tests",
                description = "Run the project's test suite and return results",
                inputSchema = buildJsonObject {
                    // filter is optional; the tool is classified idempotent.
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("filter") {
                            put("type", "string")
                            put("description", "Optional: test name filter")
                        }
                    }
                },
                classification = ToolClassification.idempotent,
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
                classification = ToolClassification.idempotent,
            ),
            McpTool(
                name = "get_symbol_usages",
                description = "Find all places where a symbol (function, class, variable) is used",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("symbol") {
                            put("type", "string")
                            put("description", "Symbol name to find usages for")
                        }
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Optional: limit search to a specific file")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("symbol")) }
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
                    putJsonObject("properties") {
                        putJsonObject("prompt") {
                            put("type", "string")
                            put("description", "Self-contained instruction for the sub-agent. Include any facts it cannot derive itself — it does NOT see the outer conversation.")
                        }
                        // tools is optional at the schema level. Only prompt is required, as the
                        // required array below shows.
                        putJsonObject("tools") {
                            put("type", "array")
                            putJsonObject("items") { put("type", "string") }
                            put(
                                "description",
                                "Tool names the sub-agent is allowed to call. Subset of the same builtin set MCP exposes. 'task' is always stripped to prevent recursion.",
                            )
                        }
                        // Leaving this out spawns a fresh sub-agent. Passing the id returned by an
                        // earlier call continues that sub-agent.
                        putJsonObject("sessionId") {
                            put("type", "string")
                            put(
                                "description",
                                "Optional id of a prior sub-agent to resume. Returned in the result; " +
                                    "pass it to continue the same conversation + tool scope. Omit to spawn " +
                                    "a fresh agent.",
                            )
                        }
                        // The default of 2048 is stated only in the description.
                        putJsonObject("maxTokens") {
                            put("type", "integer")
                            put("description", "Sub-agent max generation tokens (default 2048).")
                        }
                    }
                    // task carries the destructive classification, as do task_plan, edit_file and
                    // write_file. Per its description, a sub-agent can be given the same tools as
                    // its caller.
                    putJsonArray("required") { add(JsonPrimitive("prompt")) }
                },
                classification = ToolClassification.destructive,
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
                    putJsonObject("properties") {
                        // The limit of 8 steps and the concurrency cap of 2 appear only in
                        // descriptive text. The schema sets no maxItems, so a longer steps array
                        // still passes schema validation.
                        putJsonObject("steps") {
                            put("type", "array")
                            put("description", "Ordered plan steps (max 8). Each is a focused look-up, read, or edit assignment.")
                            putJsonObject("items") {
                                put("type", "object")
                                putJsonObject("properties") {
                                    // That ids are unique, and that dependsOn names only existing
                                    // ids, is stated in the descriptions. The schema does not
                                    // enforce either rule.
                                    putJsonObject("id") {
                                        put("type", "string")
                                        put("description", "Unique step id referenced by dependsOn.")
                                    }
                                    putJsonObject("prompt") {
                                        put("type", "string")
                                        put("description", "Self-contained instruction for this step's sub-agent.")
                                    }
                                    // dependsOn lists ids of other steps. For example, with steps
                                    // a, b and c where c depends on a and b, a and b may run
                                    // together. c then waits for both and receives their
                                    // summaries.
                                    putJsonObject("dependsOn") {
                                        put("type", "array")
                                        putJsonObject("items") { put("type", "string") }
                                        put("description", "Step ids that must succeed before this step runs.")
                                    }
                                    putJsonObject("agentId") {
                                        put("type", "string")
                                        put("description", "Optional registry agent whose tool scope narrows the child.")
                                    }
                                    // The tool list is intersected with the agent's scope. For
                                    // example, an agent scoped to search_code and get_file, given
                                    // an allowlist of get_file and edit_file, leaves the child
                                    // with get_file alone.
                                    putJsonObject("toolAllowlist") {
                                        put("type", "array")
                                        putJsonObject("items") { put("type", "string") }
                                        put("description", "Optional explicit tool list (intersected with the agent's scope).")
                                    }
                                    putJsonObject("maxTokens") {
                                        put("type", "integer")
                                        put("description", "Per-step generation cap (default 2048).")
                                    }
                                }
                                // This required array sits inside "items", so it applies to every
                                // step object. The required array at the end of the schema applies
                                // to the top-level arguments object.
                                putJsonArray("required") {
                                    add(JsonPrimitive("id"))
                                    add(JsonPrimitive("prompt"))
                                }
                            }
                        }
                    }
                    // steps is the only top-level argument.
                    putJsonArray("required") { add(JsonPrimitive("steps")) }
                },
                classification = ToolClassification.destructive,
            ),

            // === WRITE / EDIT ===
            McpTool(
                name = "edit_file",
                description = "Edit a file by replacing old_text with new_text. When refactor preview staging is enabled, the change is queued for review in the Refactor Preview panel rather than written to disk immediately.",
                inputSchema = buildJsonObject {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("path") {
                            put("type", "string")
                            put("description", "Relative file path from project root")
                        }
                        putJsonObject("oldText") {
                            put("type", "string")
                            put("description", "Text to replace")
                        }
                        putJsonObject("newText") {
                            put("type", "string")
                            put("description", "Replacement text")
                        }
                    }
                    // path, oldText and newText are all required.
                    putJsonArray("required") {
                        add(JsonPrimitive("path"))
                        add(JsonPrimitive("oldText"))
                        add(JsonPrimitive("newText"))
                    }
                },
                classification = ToolClassification.destructive,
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
                    // path and content are both required. Per the description, content is the full
                    // file, not a fragment.
                    putJsonArray("required") {
                        add(JsonPrimitive("path"))
                        add(JsonPrimitive("content"))
                    }
                },
                classification = ToolClassification.destructive,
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
                    putJsonObject("properties") {
                        putJsonObject("summary") {
                            put("type", "string")
                            put(
                                "description",
                                "Optional summary; defaults to the most recent assistant turn",
                            )
                        }
                        putJsonObject("toolsExposed") {
                            put("type", "array")
                            // Here description is put before items. JSON object keys carry no
                            // order-dependent meaning, so the schema is equivalent to the others.
                            put("description", "MCP tool names the current session used (forwarded to the new client as the allowlist seed)")
                            putJsonObject("items") { put("type", "string") }
                        }
                    }
                    // This emits an empty required array rather than leaving the key out, which
                    // makes both summary and toolsExposed optional. The other tools here whose
                    // arguments are all optional leave "required" out entirely.
                    putJsonArray("required") { }
                },
                classification = ToolClassification.idempotent,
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
                    putJsonArray("required") { add(JsonPrimitive("id")) }
                },
                classification = ToolClassification.idempotent,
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
                        // max_results, like focus_symbol in seldaro_context, is snake_case, while
                        // most keys in this catalogue are camelCase. Callers must use the spelling
                        // declared here.
                        putJsonObject("max_results") {
                            put("type", "integer")
                            // The 1–10 range and the default of 5 are text only; the schema does
                            // not bound the value.
                            put("description", "1–10 (default 5)")
                        }
                    }
                    // web_search and page_fetch are the two tools classified openWorld.
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
                classification = ToolClassification.openWorld,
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
                            // The http(s)-only rule and the roughly 50k-character truncation
                            // appear only in descriptions. The schema accepts any string.
                            put("description", "Absolute http/https URL")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("url")) }
                },
                classification = ToolClassification.openWorld,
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
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Natural-language description of what you're looking for")
                        }
                        // The 1–20 range with a default of 10 is twice web_search's cap. As
                        // elsewhere, only the description states it.
                        putJsonObject("max_results") {
                            put("type", "integer")
                            put("description", "1–20 (default 10)")
                        }
                    }
                    // Only query is required.
                    putJsonArray("required") { add(JsonPrimitive("query")) }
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
                    putJsonObject("properties") {
                        putJsonObject("query") {
                            put("type", "string")
                            put("description", "Natural-language task / question to ground")
                        }
                        putJsonObject("focus_symbol") {
                            put("type", "string")
                            put(
                                "description",
                                "Optional: a symbol name to expand its definition, callers, callees, and the tests that touch it",
                            )
                        }
                        putJsonObject("include") {
                            put("type", "array")
                            put(
                                "description",
                                "Optional sections to include: any of code, symbols, impact, decisions, review, chat_memory. Omit for all.",
                            )
                            // Section names are plain strings with no enum. Leaving include out
                            // asks for every section.
                            putJsonObject("items") { put("type", "string") }
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("query")) }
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
                        // The 1–10 range with a default of 5 differs from
                        // recall_decisions_for_file's 1–20. The schema enforces neither.
                        putJsonObject("k") {
                            put("type", "integer")
                            put("description", "Max turns to return (1–10, default 5)")
                        }
                    }
                    putJsonArray("required") { add(JsonPrimitive("query")) }
                },
            ),
        ) + packMcpTools()

}

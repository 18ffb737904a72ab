/*
 * Brings the in-app agent tools and the built-in MCP tools under one catalog and holds the rules
 * that place each tool. Surface and platform reach depend only on the name: every MCP tool goes to
 * the MCP surfaces, the shared index-read names also go to the agent surfaces, and the
 * desktop-only names go to the desktop platform alone. CLASS_A_PRECEDENCE records, as data, which
 * side wins for each name that both origins declare. classificationFor turns a tool's row in
 * BuiltinToolCapabilities into a classification, and builtinToolCatalog joins an agent source and
 * a dispatcher-backed MCP source in one ToolProviderRegistry.
 */
package com.seldaro.ai.agent

import com.seldaro.ai.mcp.ToolDispatcherImpl

// The in-app agent tools plus the built-in MCP tools, behind one registry.

// ── The two origins ───────────────────────────────────────────────────────

const val AGENT_PROVIDER_ID = "builtin-agent"
/**
 * Identifies the built-in MCP origin. It is kept separate from AGENT_PROVIDER_ID so the two
 * origins can be told apart.
 */
const val MCP_PROVIDER_ID = "builtin-mcp"

/**
 * Every name in SHARED_INDEX_READ_TOOLS reaches these five surfaces as well as the MCP ones. In
 * BuiltinToolCapabilities each of those names carries INDEX_READ and nothing else, so widening
 * them adds no write, exec or network capability to the agent surfaces.
 */
val AGENT_SURFACES: Set<ToolSurfaceId> = setOf(
    ToolSurfaceId.IN_APP,
    ToolSurfaceId.TASK,
    ToolSurfaceId.LOCAL_API,
    ToolSurfaceId.HEADLESS,
    ToolSurfaceId.CLI,
)

/**
 * mcpSurfacesFor returns at least this set for every name, and adds AGENT_SURFACES only for the
 * shared index-read names. For example, "get_file" yields just these three surfaces, while
 * "find_references" yields all eight.
 */
val MCP_SURFACES: Set<ToolSurfaceId> = setOf(
    ToolSurfaceId.MCP_HTTP,
    ToolSurfaceId.MCP_STDIO,
    ToolSurfaceId.MOBILE_DEEPLINK,
)

/**
 * MCP index-read tools that are also offered on the agent surfaces.
 */
val SHARED_INDEX_READ_TOOLS: Set<String> = setOf(
    "search_definitions", "get_symbol_usages",
    "find_references", "get_call_graph",
    "analyze_dependencies", "analyze_inheritance",
    "analyze_impact", "get_dependency_graph",
    "get_metrics", "get_all_metrics", "find_dead_code", "find_complex_files",
    "recall_decisions_for_file",
    "semantic_search",
)

/**
 * Tools that act on the desktop's filesystem, git or processes and are offered on the desktop
 * platform only.
 */
val DESKTOP_ONLY_TOOLS: Set<String> = setOf(
    "run_command", "run_tests", "format_file",
    "get_git_diff", "git_blame", "git_history",
    "write_file", "edit_file", "create_file", "append_to_file", "move_file",
)

// ── The reviewed collisions ───────────────────────────────────────────────

/**
 * The reviewed verdict for each name that exists on both the agent and the MCP surface: what
 * differs, which side wins, and what must happen before the pair can be collapsed.
 */
val CLASS_A_PRECEDENCE: Map<String, ClassAVerdict> = mapOf(
    "search_code" to ClassAVerdict(
        "body: AGENT returns bare file paths, MCP returns matching snippets with " +
            "line numbers and surrounding context. schema: AGENT has `offset` and caps limit at " +
            "50/500 and defaults to the active workspace project; MCP has no `offset` and caps at " +
            "100/1000.",
        ClassASide.MCP,
        "The snippet output is the product's stated behaviour ('returns " +
            "relevant snippets, not full files') and the in-app agent gets strictly less " +
            "information today. Collapsing must first port AGENT's `offset` and its " +
            "active-project default onto the MCP body, or in-app search silently widens to " +
            "every indexed project.",
    ),
    "search_symbols" to ClassAVerdict(
        "body: AGENT prints the signature and an absolute path:line; MCP prints a " +
            "kind-prefixed line and a repo-relative path. schema: MCP adds a `directory` filter.",
        ClassASide.MCP,
        "MCP's schema is a superset and its relative paths are shorter in " +
            "the model's context. AGENT's signature line is the one thing worth porting across " +
            "first.",
    ),
    "get_file" to ClassAVerdict(
        "body: header only — AGENT writes 'File: X (lines a-b of n)', MCP writes " +
            "'File: X' then 'Lines: n'. description and schema are identical.",
        ClassASide.AGENT,
        "AGENT's header states the slice actually returned. MCP's 'Lines: n' " +
            "is the file total, which is actively misleading on a startLine/endLine read — the " +
            "model is told it received 7 lines when it received 2.",
    ),
    "get_chunk" to ClassAVerdict(
        "body: MCP prefixes the owning file and numbers the lines; AGENT prints " +
            "the bare chunk. schema identical; MCP's description adds a token-saving hint.",
        ClassASide.MCP,
        "Strictly more information for the same tokens. AGENT's output " +
            "drops the file, which is ambiguous the moment a symbol name repeats across the " +
            "index — and it does.",
    ),
    "get_file_structure" to ClassAVerdict(
        "body: cosmetic (bracket style, rule line). schema identical; " +
            "descriptions differ.",
        ClassASide.MCP,
        "Nothing separates the bodies on substance, so the tie-break is the " +
            "description: MCP's carries the '~95% fewer tokens than reading the full file' hint " +
            "that steers the model away from read_file.",
    ),
    "get_context" to ClassAVerdict(
        "body: MCP numbers the definition lines and labels its sections with " +
            "'==='; AGENT does neither. schema identical; descriptions differ.",
        ClassASide.MCP,
        "Line numbers in the definition are what make the result " +
            "actionable for a follow-up edit.",
    ),
    "get_symbol_context" to ClassAVerdict(
        "body: BYTE-IDENTICAL. description differs by one clause ('ranked callers' " +
            "vs 'deduplicated callers'); one schema property description differs.",
        ClassASide.MCP,
        "The bodies are the same code path, so only the prose is in " +
            "question, and MCP's wording is the one already published to external clients. Not " +
            "collapsed now solely because that prose is what the in-app model reads.",
    ),
    "get_imports" to ClassAVerdict(
        "body: one pair of quotes in the header line. description and schema " +
            "are identical.",
        ClassASide.AGENT,
        "The narrowest divergence in the set. AGENT's unquoted path is what " +
            "a model copies back into the next call without re-quoting it.",
    ),
    "list_files" to ClassAVerdict(
        "body: AGENT prints absolute paths and a raw byte count; MCP prints " +
            "repo-relative paths, a human size and a symbol count. schema: AGENT's `directory` " +
            "defaults to the active workspace project, MCP's is a plain filter.",
        ClassASide.AGENT,
        "The active-project default is behaviour the in-app surface depends " +
            "on. Taking MCP's body without it would silently widen an in-app listing from the " +
            "open project to every directory the user has ever indexed.",
    ),
    "get_project_overview" to ClassAVerdict(
        "body: whitespace and label case, plus AGENT prints a 'Directories: n' " +
            "line. description and schema are identical.",
        ClassASide.AGENT,
        "Same information plus the directory count, in fewer lines.",
    ),
    "web_search" to ClassAVerdict(
        "body: BYTE-IDENTICAL — both call WebSearchService.search. descriptions " +
            "differ.",
        ClassASide.AGENT,
        "Same code path. AGENT's description omits MCP's '(natural language, " +
            "English)' claim, which is not true of the underlying endpoint and needlessly " +
            "discourages the model from searching in the user's language.",
    ),
    "page_fetch" to ClassAVerdict(
        "body: BYTE-IDENTICAL — both call WebSearchService.fetch. descriptions " +
            "differ.",
        ClassASide.MCP,
        "Same code path. MCP's description spells out the search-then-fetch " +
            "pairing, which is the usage the tool exists for.",
    ),
    "recall_conversation" to ClassAVerdict(
        "BODY NOT MEASURABLE: the in-app registry omits the tool entirely when its " +
            "ConversationRetriever is absent, so the golden diff's fixture cannot place both " +
            "bodies side by side; both delegate to the same Koin ConversationRetriever. SCHEMA, " +
            "which is measurable and is what decides this name: neither side is a superset. " +
            "AGENT declares `crossSession` and takes the conversation implicitly from " +
            "conversationIdSupplier(); MCP declares `conversationId` and infers cross-session " +
            "from its absence. RecallConversationPrecedenceTest pins both.",
        ClassASide.MCP,
        "ADR-043's criterion is what an external MCP client would predict, " +
            "and an external client has no ambient conversation — the supplier AGENT relies on " +
            "reads the in-app view-model's active session — so AGENT's declaration gives an " +
            "off-surface caller no way to scope a recall at all. MCP's is the only one such a " +
            "client can satisfy. It is NOT a free collapse: on the in-app surface omitting " +
            "`conversationId` means 'this chat', not 'everything', so the winning body must " +
            "first accept `crossSession` as the explicit widen and default `conversationId` to " +
            "the ambient conversation — the same accept-both-encodings precondition recorded " +
            "against task_plan.",
    ),
    "task" to ClassAVerdict(
        "body: both delegate to the same Koin TaskRunner/SubAgentRunner. schema: " +
            "AGENT declares a `model` parameter MCP does not; descriptions differ.",
        ClassASide.AGENT,
        "Same runner behind both. AGENT's schema is a strict superset, so " +
            "it is the only side that can be adopted without withdrawing a parameter.",
    ),
    "task_plan" to ClassAVerdict(
        "INCOMPATIBLE SCHEMA: `plan` is declared `type: string` (a JSON-encoded " +
            "plan) by AGENT and `type: object` by MCP. A caller that satisfies one violates the " +
            "other.",
        ClassASide.MCP,
        "`object` is the correct JSON-Schema type for a structured plan and " +
            "is what a schema-validating client will emit. This is the highest-risk name in the " +
            "set: the winning body MUST accept both encodings before the collapse, or every " +
            "existing caller of the losing shape breaks on the day it lands.",
    ),
    "write_file" to ClassAVerdict(
        "body: IDENTICAL — the MCP dispatch already routes to AgentTool.WriteFile. " +
            "schema: MCP declares an optional `rationale`, which the shared body reads; AGENT's " +
            "schema does not, so the in-app model never learns it can send one.",
        ClassASide.MCP,
        "One body already. MCP's declaration is the superset and matches " +
            "what the body actually consumes; AGENT's omission of `rationale` is a declaration " +
            "bug, not a narrower contract.",
    ),
    "edit_file" to ClassAVerdict(
        "body: IDENTICAL — the MCP dispatch already routes to AgentTool.EditFile. " +
            "schema: same `rationale` asymmetry as write_file.",
        ClassASide.MCP,
        "See write_file — the same single body behind two declarations.",
    ),
)

// ── manifests ─────────────────────────────────────────────────────────────

const val AGENT_SOURCE_PRIORITY = 100

/** Below AGENT's. */
const val MCP_SOURCE_PRIORITY = 95

/**
 * Which surfaces may see an MCP tool, by name: the shared index-read tools are also offered on
 * the agent surfaces.
 */
fun mcpSurfacesFor(name: String): Set<ToolSurfaceId> =
    if (name in SHARED_INDEX_READ_TOOLS) MCP_SURFACES + AGENT_SURFACES else MCP_SURFACES

/**
 * A name in DESKTOP_ONLY_TOOLS gets only DESKTOP. Any other name, including one no table knows,
 * gets every PlatformId entry, so a newly added platform admits all those tools at once. For
 * example, "move_file" is desktop-only, while "read_file" is offered on every platform. Each
 * desktop-only name carries PATH_WRITE or PROCESS_EXEC in BuiltinToolCapabilities, so every one of
 * them also classifies as Destructive.
 */
fun platformsFor(name: String): Set<PlatformId> =
    if (name in DESKTOP_ONLY_TOOLS) setOf(PlatformId.DESKTOP) else PlatformId.entries.toSet()

/** Every name that has a reviewed verdict in [CLASS_A_PRECEDENCE]. */
val CLASS_A_NAMES: Set<String> get() = CLASS_A_PRECEDENCE.keys

/**
 * Derive a tool's classification from its declared capabilities, falling back to the approval
 * flag when the tool has no declaration or no classifying capability.
 */
fun classificationFor(
    name: String,
    requiresApproval: Boolean,
): ToolClassification {
    // A name with no row in BuiltinToolCapabilities is classified by its approval flag alone.
    val caps = BuiltinToolCapabilities.of(name) ?: return fallbackClassification(requiresApproval)

    // PATH_DELETE and PROCESS_EXEC count as writes alongside PATH_WRITE, and any one of the three
    // is enough.
    val writes = Capability.PATH_WRITE in caps || Capability.PATH_DELETE in caps ||
        Capability.PROCESS_EXEC in caps
    // This check comes first, so a tool that holds a write capability alongside INDEX_WRITE or
    // NETWORK_EGRESS still lands here. For example, format_file (PROCESS_EXEC, PATH_WRITE) and
    // get_git_diff (PROCESS_EXEC, PATH_READ) both return Destructive, whatever their approval flag
    // says.
    if (writes) return ToolClassification.Destructive

    // Mutates the index or tenant data without filesystem or process authority.
    if (Capability.INDEX_WRITE in caps ||
        Capability.TENANT_WRITE in caps
    ) return ToolClassification.Idempotent

    // Leaves the device.
    if (Capability.NETWORK_EGRESS in caps) return ToolClassification.OpenWorld

    // Reached when the row holds only capabilities that no branch checks, such as PATH_READ,
    // INDEX_READ, SECRET_READ or AGENT_SPAWN. For example, read_file with requiresApproval false
    // comes out ReadOnly, while task with requiresApproval true comes out Destructive. The flag is
    // consulted only here and when the row is missing.
    return fallbackClassification(requiresApproval)
}

/** Destructive when the tool needs approval, read-only otherwise. */
private fun fallbackClassification(requiresApproval: Boolean): ToolClassification =
    if (requiresApproval) ToolClassification.Destructive else ToolClassification.ReadOnly

/**
 * agentTools is passed on as a function and not called here, so the agent tool list is read
 * whenever AgentToolSource invokes it. The dispatcher, by contrast, is asked for its tools once,
 * while the catalog is built. The sources are listed agent first, then MCP, the same order in
 * which AGENT_SOURCE_PRIORITY and MCP_SOURCE_PRIORITY rank them.
 */
fun builtinToolCatalog(
    agentTools: () -> List<AgentTool>,
    dispatcher: ToolDispatcherImpl,
): ToolCatalog {
    // The MCP side of the catalog is this same dispatcher wrapped as a source.
    val mcpSource = DispatcherToolSource(dispatcher)
    // Takes a snapshot of each MCP tool's declared classification, keyed by name, and hands it to
    // the agent source. Tools the dispatcher gains after this call are missing from it. If two
    // listed tools share a name, associate keeps the classification of the last one.
    val declaredClassifications = dispatcher.listTools().associate { it.name to it.classification }
    return ToolProviderRegistry(
        listOf(
            AgentToolSource(agentTools, declaredClassifications),
            mcpSource,
        ),
    )
}

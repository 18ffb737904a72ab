/*
 * Maps each built-in tool name to the set of capabilities it declares, as a fixed table filled
 * once when the object is first used. Callers can look up one name with of(), which returns null
 * for any name the table lacks, or list every declared name. classificationFor in the catalog
 * turns these sets into a tool's classification, so an entry here decides how that tool is
 * classified.
 */
package com.seldaro.ai.agent

/**
 * The capability declaration for every built-in tool, kept as one hand-written table.
 */
object BuiltinToolCapabilities {
    /**
     * Entries are added in the order written. A second put for the same name would replace the
     * earlier set rather than merge with it, so each name appears once. A name that is not listed
     * has no entry at all.
     */
    private val byName: Map<String, Set<Capability>> = buildMap {
        // ── Read the filesystem ──────────────────────────────────────────────────
        listOf("read_file", "list_directory", "search_in_file")
            .forEach { put(it, setOf(Capability.PATH_READ)) }

        // ── Read the local index ─────────────────────────────────────────────────
        listOf(
            "search_code", "search_symbols", "search_definitions", "semantic_search",
            "get_file", "get_chunk", "get_file_structure",
            "get_context", "get_symbol_context", "get_symbol_usages", "get_imports",
            "list_files", "get_project_overview",
            "find_references", "get_call_graph",
            "analyze_dependencies", "analyze_inheritance", "analyze_impact", "get_dependency_graph",
            "get_metrics", "get_all_metrics", "find_dead_code", "find_complex_files",
            "recall_decisions_for_file",
            "search_context", "get_session_summary", "recall_conversation",
            "seldaro_context", "ground_task",
        ).forEach { put(it, setOf(Capability.INDEX_READ)) }

        // ── Write to the local index ─────────────────────────────────────────────
        listOf(
            "kg_record_decision", "store_context", "update_context",
            "create_entity", "relate_entities",
        ).forEach { put(it, setOf(Capability.INDEX_WRITE)) }

        // ── Change the filesystem ────────────────────────────────────────────────
        listOf("write_file", "edit_file", "create_file", "append_to_file")
            .forEach { put(it, setOf(Capability.PATH_READ, Capability.PATH_WRITE)) }
        // PATH_DELETE or PATH_WRITE is enough on its own to make classificationFor return
        // Destructive.
        put("move_file", setOf(Capability.PATH_READ, Capability.PATH_WRITE, Capability.PATH_DELETE))

        // ── Execute ──────────────────────────────────────────────────────────────
        put("run_command", setOf(Capability.PROCESS_EXEC))
        put("run_tests", setOf(Capability.PROCESS_EXEC))
        put("format_file", setOf(Capability.PROCESS_EXEC, Capability.PATH_WRITE))
        // PROCESS_EXEC puts these three in the Destructive class, even though their only path
        // capability is PATH_READ.
        listOf("get_git_diff", "git_blame", "git_history")
            .forEach { put(it, setOf(Capability.PROCESS_EXEC, Capability.PATH_READ)) }

        // ── Reach out ────────────────────────────────────────────────────────────
        listOf("web_search", "page_fetch")
            .forEach { put(it, setOf(Capability.NETWORK_EGRESS)) }
        // Because no write capability is present, NETWORK_EGRESS decides here and
        // classificationFor returns OpenWorld.
        put("deep_research", setOf(Capability.NETWORK_EGRESS, Capability.INDEX_READ))

        // ── Delegate to another agent ────────────────────────────────────────────
        put("task", setOf(Capability.AGENT_SPAWN))
        // No branch of classificationFor checks AGENT_SPAWN, so both of these tools fall back to
        // their approval flag.
        put("task_plan", setOf(Capability.AGENT_SPAWN))

        // ── MCP resource / prompt browsing ───────────────────────────────────────
        listOf("list_resources", "read_resource").forEach { put(it, setOf(Capability.INDEX_READ)) }
        listOf("list_prompts", "get_prompt").forEach { put(it, setOf(Capability.INDEX_READ)) }

        // ── Handoff (click-to-resume) ────────────────────────────────────────────
        put("handoff_mint", setOf(Capability.SECRET_READ, Capability.INDEX_WRITE))
        // handoff_mint becomes Idempotent through INDEX_WRITE. classificationFor checks neither
        // SECRET_READ nor INDEX_READ, so handoff_claim falls back to its approval flag.
        put("handoff_claim", setOf(Capability.SECRET_READ, Capability.INDEX_READ))
    }

    /** Declared capabilities for [name], or `null` if the tool has no declaration. */
    fun of(name: String): Set<Capability>? = byName[name]

    /** Every name with a declaration. */
    fun declaredNames(): Set<String> = byName.keys
}

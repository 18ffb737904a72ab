/*
 * Declares every sidebar destination with a display label, an icon name, a route string, a section
 * and a short description. Constants run section by section in the same order as the
 * `SidebarSection` constants, from CODE through SYSTEM. As a result, `entries` filtered by section
 * keep the order written here. Each route is the constant's name in lower case (for example
 * GIT_HISTORY has the route "git_history"), which keeps routes unique. Labels, by contrast, often
 * differ from the names.
 */
package com.seldaro.ai.ui.navigation

/**
 * `icon` is a plain name string and is not checked against any icon set. `description` is nullable
 * with a null default, so callers must handle its absence even though every constant here supplies
 * one. `section` decides which group the item appears under.
 */
public enum class SidebarItem(
    public val label: String,
    public val icon: String,      // Material-symbols style icon name
    public val route: String,
    public val section: SidebarSection,
    public val description: String? = null,   // one-line summary of what the item does
) {
    // ── Code ──
    CODE_HOME(
        "Code", "code", "code_home", SidebarSection.CODE,
        description = "Open a project, drop in files for context, and start coding with local models",
    ),
    /**
     * Labelled "Workspace", not after its constant name. It keeps the route "agent_session".
     */
    AGENT_SESSION(
        "Workspace", "auto_awesome", "agent_session", SidebarSection.CODE,
        description = "File-tree + editor + agent chat with inline diffs and per-hunk Apply/Reject",
    ),
    /**
     * The visible label is "Chat", while the route stays "agent". Code that looks items up by
     * label and code that looks them up by route will see different strings.
     */
    AGENT(
        "Chat", "chat", "agent", SidebarSection.CODE,
        description = "Chat with the local agent across Claude, OpenAI, Gemini, Ollama, and more",
    ),
    SEARCH(
        "Search", "search", "search", SidebarSection.CODE,
        description = "Semantic and lexical search across symbols, chunks, and files",
    ),
    EDITOR(
        "Editor", "edit", "editor", SidebarSection.CODE,
        description = "Open and edit indexed files with syntax-aware highlighting",
    ),
    // Projects — browse / add indexed projects.
    OVERVIEW(
        "Projects", "folder", "overview", SidebarSection.CODE,
        description = "Browse and add indexed projects — file counts and language breakdown",
    ),
    /**
     * Icon name "web" is distinct from every other entry's icon string.
     */
    PREVIEW(
        "Preview", "web", "preview", SidebarSection.CODE,
        description = "Live-preview web output the agent produced or your own web app",
    ),

    // ── Intelligence ──
    SYMBOLS(
        "Symbols", "functions", "symbols", SidebarSection.INTELLIGENCE,
        description = "Browse parsed symbols (functions, classes, types) across the project",
    ),
    CHUNKS(
        "Chunks", "segment", "chunks", SidebarSection.INTELLIGENCE,
        description = "Inspect the embedded chunks used for retrieval and context",
    ),
    ARCHITECTURE(
        "Architecture", "account_tree", "architecture", SidebarSection.INTELLIGENCE,
        description = "Visualize package, module, and dependency structure",
    ),
    /**
     * Reuses the "code" icon string from CODE_HOME, so icon names are not unique across items.
     */
    CODE_BROWSER(
        "Code Browser", "code", "code_browser", SidebarSection.INTELLIGENCE,
        description = "Read source files with parsed symbol context",
    ),
    DEPENDENCIES(
        "Dependencies", "device_hub", "dependencies", SidebarSection.INTELLIGENCE,
        description = "View internal and external dependency graphs for the project",
    ),
    METRICS(
        "Metrics", "analytics", "metrics", SidebarSection.INTELLIGENCE,
        description = "Codebase metrics: size, complexity, churn, and parser coverage",
    ),
    GIT_HISTORY(
        "Git History", "history", "git_history", SidebarSection.INTELLIGENCE,
        description = "Browse commits, authors, and per-file change history",
    ),
    TEAM_KNOWLEDGE(
        "Team Knowledge", "hub", "team_knowledge", SidebarSection.INTELLIGENCE,
        description = "Curated decisions, concepts, and annotations — local and synced from your team",
    ),
    /**
     * Sits under INTELLIGENCE even though it shows the database that backs the index.
     */
    DATABASE(
        "Database", "storage", "database", SidebarSection.INTELLIGENCE,
        description = "Browse the local SQLDelight database powering the index",
    ),

    // ── Agents ──
    AGENT_RUNS(
        "Agent Runs", "history", "agent_runs", SidebarSection.AGENTS,
        description = "History of agent runs across UI, API, and VS Code with tokens, cost, and status",
    ),
    /**
     * Second and last AGENTS item. The section holds only AGENT_RUNS and this one.
     */
    MARKETPLACE(
        "Marketplace", "storefront", "marketplace", SidebarSection.AGENTS,
        description = "Browse and install curated agents and domain packs",
    ),

    // ── Models ──
    MODELS(
        "Models", "memory", "models", SidebarSection.MODELS,
        description = "Install and manage local inference models (Qwen3-Coder, Ollama-discovered)",
    ),
    /**
     * Together with MODELS, this makes up the whole MODELS section. The label "Cost & Savings"
     * contains an ampersand that renderers must show literally.
     */
    COST(
        "Cost & Savings", "attach_money", "cost", SidebarSection.MODELS,
        description = "What you paid, what you'd have paid on frontier models, and what % ran locally for free",
    ),

    // ── Connect ──
    MCP_CONTROL(
        "Server Control", "cloud", "mcp_control", SidebarSection.CONNECT,
        description = "Start, stop, and monitor the local MCP server on port 19281",
    ),
    /**
     * Icon name "inventory" is stored here, but the icon mapping draws it with a different vector.
     */
    MCP_RESOURCES(
        "Resources", "inventory", "mcp_resources", SidebarSection.CONNECT,
        description = "List the resources exposed to MCP clients (Claude Desktop, Cursor, etc.)",
    ),
    MCP_TOOLS(
        "Tools Registry", "build", "mcp_tools", SidebarSection.CONNECT,
        description = "Inspect the MCP tools available to connected AI clients",
    ),
    MCP_PROMPTS(
        "Prompt Registry", "psychology", "mcp_prompts", SidebarSection.CONNECT,
        description = "Browse and manage MCP prompt templates",
    ),
    CONTEXT_INSPECTOR(
        "Context Inspector", "visibility", "context_inspector", SidebarSection.CONNECT,
        description = "View what the AI sees as context for each tool call",
    ),
    /**
     * Last CONNECT item. It appears after the MCP entries and CONTEXT_INSPECTOR.
     */
    INTEGRATIONS(
        "Integrations", "extension", "integrations", SidebarSection.CONNECT,
        description = "Detect installed AI assistants and one-click register Lumora's MCP server",
    ),

    // ── Commerce ──
    STORE_AGENT(
        "Store Agent", "store", "store_agent", SidebarSection.COMMERCE,
        description = "Approve agent money actions, set spend caps, replay the policy, and revert — the trust & control plane for your store agents",
    ),

    // ── Observability ──
    DASHBOARD(
        "Status", "dashboard", "dashboard", SidebarSection.OBSERVABILITY,
        description = "Live status of providers, MCP server, and indexer at a glance",
    ),
    /**
     * OBSERVABILITY groups this item with DASHBOARD, labelled "Status", and LOGS.
     */
    PERFORMANCE(
        "Performance", "speed", "performance", SidebarSection.OBSERVABILITY,
        description = "Latency and throughput metrics for MCP tool invocations",
    ),
    /**
     * Label "Logs & Diagnostics" differs from the route "logs".
     */
    LOGS(
        "Logs & Diagnostics", "terminal", "logs", SidebarSection.OBSERVABILITY,
        description = "Tail in-process logs and download diagnostic bundles",
    ),

    // ── Admin ──
    GATEWAY_CATALOG(
        "Model Catalog", "tune", "gateway_catalog", SidebarSection.ADMIN,
        description = "Manage the hosted gateway's model catalog — upsert, disable, re-enable (platform admins)",
    ),

    // ── System ──
    ONBOARDING(
        "Setup Guide", "menu_book", "onboarding", SidebarSection.SYSTEM,
        description = "Step-by-step walkthrough for connecting your first AI client",
    ),
    /**
     * PROFILE and ACCOUNT are separate destinations with separate routes, both in SYSTEM.
     */
    PROFILE(
        "Profile", "account_circle", "profile", SidebarSection.SYSTEM,
        description = "Your identity and current workspace",
    ),
    /**
     * Its description covers appearance and session, which overlaps in wording with SETTINGS. Only
     * the route distinguishes them.
     */
    ACCOUNT(
        "Account", "manage_accounts", "account", SidebarSection.SYSTEM,
        description = "Appearance, workspace, privacy, data, and session",
    ),
    /**
     * Final constant, so it has the highest ordinal and comes last in `entries`.
     */
    SETTINGS(
        "Settings", "settings", "settings", SidebarSection.SYSTEM,
        description = "Providers, credentials, MCP bearer token, telemetry, and theme",
    ),
}

/*
 * Declares the whole command-line surface as data: each CommandSpec in COMMAND_TREE pairs a dotted
 * CommandId with the word path a user types, its help text, positional args and options, and
 * whether it streams output or changes state. REPO and LIMIT are single OptionSpec values reused
 * by several commands, and GLOBAL_OPTIONS lists the flags that apply to every command.
 * COMMANDS_BY_ID indexes the same list by id, and resolveCommand maps typed words to a spec by the
 * longest matching path prefix. commandGroups derives the top-level group names from the first
 * word of each path. The order of COMMAND_TREE therefore matters: it fixes the group order and
 * breaks ties during resolution.
 */
package com.seldaro.ai.cli

/** Upper bound for `--limit`. A larger value is capped. */
const val LIMIT_MAX = 100

/* -------------------------------------------------------------------------------------------- *
 * The command tree, as data.
 * -------------------------------------------------------------------------------------------- */

private val REPO = OptionSpec(
    name = "repo", kind = OptionKind.STRING,
    help = "Repository root",
    default = ".",
    valueName = "<dir>",
)

/**
 * One instance is shared by search, agent.runs, knowledge.search and knowledge.list, so an edit
 * here changes all four commands at once. The help text interpolates LIMIT_MAX, so it reads 0-100
 * and follows the constant if that changes. The default is given as the string "20", in the same
 * way that REPO gives "." as its default.
 */
private val LIMIT = OptionSpec(
    name = "limit", kind = OptionKind.INT,
    help = "Maximum results, 0-$LIMIT_MAX; a larger value is capped and the payload says so",
    default = "20",
    valueName = "<n>",
)

/** Search modes accepted by `search --mode`. */
val SEARCH_MODES: List<String> = listOf("keyword", "semantic", "hybrid", "symbol")

/** Flags that apply to every command. */
val GLOBAL_OPTIONS: List<OptionSpec> = listOf(
    OptionSpec("json", OptionKind.FLAG, "Emit machine-readable envelopes (stdout; stderr under " +
        "`mcp serve --stdio`)", short = 'j'),
    OptionSpec("quiet", OptionKind.FLAG, "Suppress progress output on stderr", short = 'q'),
    OptionSpec("verbose", OptionKind.FLAG, "Verbose diagnostics on stderr", short = 'v'),
    OptionSpec("local", OptionKind.FLAG, "Force in-process execution, ignoring a running app"),
    OptionSpec("remote", OptionKind.FLAG, "Require the running app; fail if it is not reachable"),
    OptionSpec("endpoint", OptionKind.STRING, "Local API base URL", valueName = "<url>"),
    OptionSpec("yes", OptionKind.FLAG, "Assume yes for confirmation prompts", short = 'y'),
    OptionSpec("help", OptionKind.FLAG, "Show help for this command", short = 'h'),
)

/**
 * Paths are one or two words, and the first word of each becomes a group in commandGroups, in the
 * order it first appears here. Moving an entry can therefore reorder the groups. No path shown is
 * a prefix of another. resolveCommand picks the longest match, so if a one-word path equalled the
 * first word of a two-word path, the one-word path would win only when the longer one does not
 * match. mutates = true marks the commands that change credentials, the index, agent runs, edits,
 * models, providers, knowledge, packs, policy or config. OutputMode.STREAMING marks commands such
 * as index.build, agent.run, agent.stream, mcp.serve, serve and model.pull.
 */
val COMMAND_TREE: List<CommandSpec> = listOf(
    // ---- auth -------------------------------------------------------------------------------
    CommandSpec(
        CommandId("auth.login"), listOf("auth", "login"), "Sign in through your browser",
        options = listOf(OptionSpec("email", OptionKind.STRING,
            "Pre-fill the account email (an OAuth login_hint)", valueName = "<addr>")),
        mutates = true,
    ),
    CommandSpec(CommandId("auth.logout"), listOf("auth", "logout"), "Clear stored credentials", mutates = true),
    CommandSpec(CommandId("auth.whoami"), listOf("auth", "whoami"), "Show the signed-in account"),

    // ---- index ------------------------------------------------------------------------------
    CommandSpec(
        CommandId("index.build"), listOf("index", "build"), "Index a repository for search and grounding",
        options = listOf(
            REPO,
            OptionSpec("timeout", OptionKind.INT, "Budget in minutes (0 disables)", valueName = "<min>"),
            OptionSpec("force", OptionKind.FLAG,
                "Re-index files that are already current — honoured only when a running app serves " +
                    "the command; the in-process backend indexes incrementally and reports " +
                    "forceHonoured: false"),
        ),
        outputMode = OutputMode.STREAMING,
        mutates = true,
    ),
    CommandSpec(CommandId("index.status"), listOf("index", "status"), "Index freshness and counts",
        options = listOf(REPO)),
    CommandSpec(CommandId("index.clear"), listOf("index", "clear"), "Delete the index for a repository",
        options = listOf(REPO), mutates = true),

    // ---- search / grounding -----------------------------------------------------------------
    CommandSpec(
        CommandId("search"), listOf("search"), "Search the index",
        args = listOf(ArgSpec("query", "What to search for", required = true)),
        options = listOf(REPO, LIMIT, OptionSpec("mode", OptionKind.STRING,
            SEARCH_MODES.joinToString(" | "), default = "hybrid")),
    ),
    CommandSpec(
        CommandId("context"), listOf("context"), "Build a Context Pack for a task (the seldaro_context grounding call)",
        args = listOf(ArgSpec("task", "The task to ground", required = true)),
        options = listOf(REPO, OptionSpec("budget", OptionKind.INT, "Token budget", valueName = "<n>")),
    ),

    // ---- agents -----------------------------------------------------------------------------
    CommandSpec(CommandId("agent.list"), listOf("agent", "list"), "List installed agents"),
    CommandSpec(
        CommandId("agent.run"), listOf("agent", "run"), "Run one agent task",
        options = listOf(
            REPO,
            OptionSpec("agent", OptionKind.STRING, "Agent id",
                valueName = "<id>"),
            OptionSpec("prompt", OptionKind.STRING, "Task prompt", valueName = "<text>"),
            OptionSpec("prompt-file", OptionKind.STRING, "Read the prompt from a file", valueName = "<path>"),
            OptionSpec("model", OptionKind.STRING,
                "Model id", valueName = "<id>"),
            OptionSpec("provider", OptionKind.STRING,
                "Provider id", valueName = "<id>"),
            OptionSpec("output-dir", OptionKind.STRING,
                "Where to write artifacts", valueName = "<dir>"),
            OptionSpec("auto-approve", OptionKind.FLAG,
                "Apply staged edits without asking"),
            OptionSpec("max-tool-calls", OptionKind.INT,
                "Tool-call ceiling", default = "50"),
            OptionSpec("max-repair-attempts", OptionKind.INT,
                "Self-repair attempts", default = "2"),
            OptionSpec("no-index", OptionKind.FLAG, "Skip pre-run indexing"),
        ),
        outputMode = OutputMode.STREAMING,
        mutates = true,
    ),
    CommandSpec(CommandId("agent.runs"), listOf("agent", "runs"), "List recent agent runs",
        options = listOf(LIMIT)),
    CommandSpec(CommandId("agent.stream"), listOf("agent", "stream"), "Attach to a running agent",
        args = listOf(ArgSpec("runId", "Run id")), outputMode = OutputMode.STREAMING),
    CommandSpec(CommandId("agent.stop"), listOf("agent", "stop"), "Stop a running agent",
        args = listOf(ArgSpec("runId", "Run id")), mutates = true),

    // ---- edits ------------------------------------------------------------------------------
    CommandSpec(CommandId("edits.list"), listOf("edits", "list"), "List staged edits"),
    CommandSpec(CommandId("edits.show"), listOf("edits", "show"), "Show one staged edit as a diff",
        args = listOf(ArgSpec("editId", "Edit id"))),
    CommandSpec(CommandId("edits.apply"), listOf("edits", "apply"), "Apply one staged edit",
        args = listOf(ArgSpec("editId", "Edit id")), mutates = true),
    CommandSpec(CommandId("edits.reject"), listOf("edits", "reject"), "Discard one staged edit",
        args = listOf(ArgSpec("editId", "Edit id")), mutates = true),
    CommandSpec(CommandId("edits.apply-all"), listOf("edits", "apply-all"), "Apply every staged edit",
        mutates = true),

    // ---- mcp --------------------------------------------------------------------------------
    CommandSpec(
        CommandId("mcp.serve"), listOf("mcp", "serve"), "Serve the MCP tool catalogue",
        options = listOf(
            OptionSpec("stdio", OptionKind.FLAG, "Serve over stdio — for a client that spawned this " +
                "process (Claude Desktop, Zed, Continue, Windsurf, Cline). Needs --local: without " +
                "it the backend probe hands the spawn to a running app, which has no route for it"),
            OptionSpec("http", OptionKind.FLAG, "Serve over HTTP/SSE — for a client that connects " +
                "to a port"),
            OptionSpec("client-id", OptionKind.STRING, "Client id for tool-policy selection",
                valueName = "<id>"),
        ),
        outputMode = OutputMode.STREAMING,
    ),
    CommandSpec(CommandId("mcp.tools"), listOf("mcp", "tools"), "List the advertised tool catalogue"),
    CommandSpec(CommandId("mcp.credential"), listOf("mcp", "credential"), "Print this client's MCP credential"),
    CommandSpec(
        CommandId("mcp.config"), listOf("mcp", "config"), "Print MCP client configuration",
        options = listOf(OptionSpec(
            name = "client", kind = OptionKind.STRING,
            help = "claude-desktop | claude-code | cursor | zed | continue-dev | windsurf | cline",
            valueName = "<name>",
        )),
    ),

    // ---- serve ------------------------------------------------------------------------------
    CommandSpec(
        CommandId("serve"), listOf("serve"),
        "Run the local Seldaro runtime (Local API + MCP) in the foreground",
        outputMode = OutputMode.STREAMING,
    ),

    // ---- models -----------------------------------------------------------------------------
    CommandSpec(CommandId("model.list"), listOf("model", "list"), "List models"),
    CommandSpec(CommandId("model.load"), listOf("model", "load"), "Load a local model",
        args = listOf(ArgSpec("modelId", "Model id")), mutates = true),
    CommandSpec(CommandId("model.unload"), listOf("model", "unload"), "Unload a local model",
        args = listOf(ArgSpec("modelId", "Model id")), mutates = true),
    CommandSpec(CommandId("model.pull"), listOf("model", "pull"), "Download a model from the catalogue",
        args = listOf(ArgSpec("modelId", "Model id")), outputMode = OutputMode.STREAMING, mutates = true),

    // ---- providers --------------------------------------------------------------------------
    CommandSpec(CommandId("provider.list"), listOf("provider", "list"), "List AI providers and their status"),
    CommandSpec(CommandId("provider.set"), listOf("provider", "set"), "Set the active provider",
        args = listOf(ArgSpec("providerId", "Provider id")), mutates = true),
    CommandSpec(CommandId("provider.test"), listOf("provider", "test"), "Validate a provider's credentials",
        args = listOf(ArgSpec("providerId", "Provider id"))),

    // ---- knowledge / packs / policy ---------------------------------------------------------
    CommandSpec(CommandId("knowledge.search"), listOf("knowledge", "search"), "Search team knowledge",
        args = listOf(ArgSpec("query", "What to search for", required = true)), options = listOf(LIMIT)),
    CommandSpec(
        CommandId("knowledge.add"), listOf("knowledge", "add"), "Add a knowledge entry",
        options = listOf(OptionSpec("title", OptionKind.STRING, "Entry title", required = true,
            valueName = "<text>")),
        args = listOf(ArgSpec("body", "Entry body", required = true)),
        mutates = true,
    ),
    CommandSpec(CommandId("knowledge.list"), listOf("knowledge", "list"), "List knowledge entries",
        options = listOf(LIMIT)),
    CommandSpec(CommandId("pack.list"), listOf("pack", "list"), "List domain packs"),
    CommandSpec(CommandId("pack.enable"), listOf("pack", "enable"), "Enable a domain pack",
        args = listOf(ArgSpec("packId", "Pack id")), mutates = true),
    CommandSpec(CommandId("pack.disable"), listOf("pack", "disable"), "Disable a domain pack",
        args = listOf(ArgSpec("packId", "Pack id")), mutates = true),
    CommandSpec(CommandId("policy.show"), listOf("policy", "show"), "Show the effective org policy"),
    CommandSpec(CommandId("policy.set"), listOf("policy", "set"), "Set an org policy value",
        args = listOf(ArgSpec("key", "Policy key"), ArgSpec("value", "New value")), mutates = true),

    // ---- status / config --------------------------------------------------------------------
    CommandSpec(CommandId("status"), listOf("status"), "Show app, server and backend status"),
    CommandSpec(CommandId("config.get"), listOf("config", "get"), "Read a config value",
        args = listOf(ArgSpec("key", "Config key", multiple = false))),
    CommandSpec(CommandId("config.set"), listOf("config", "set"), "Write a config value",
        args = listOf(ArgSpec("key", "Config key"), ArgSpec("value", "New value")), mutates = true),
    CommandSpec(CommandId("config.path"), listOf("config", "path"), "Print config and data locations"),
)

/**
 * associateBy keeps the last spec when two specs share an id, so a repeated id in COMMAND_TREE
 * would silently hide the earlier entry from lookup by id. Each id shown in the tree is distinct,
 * and any new command needs an id that none of the others uses.
 */
val COMMANDS_BY_ID: Map<CommandId, CommandSpec> = COMMAND_TREE.associateBy { it.id }

/**
 * Resolve the longest command-path prefix that [words] starts with.
 *
 * Returns the spec and how many leading words formed its path, or null when no command matches.
 */
fun resolveCommand(words: List<String>): Pair<CommandSpec, Int>? {
    // The size check runs before subList, so subList is never asked for more words than the list
    // holds. For words ["agent", "run", "--prompt", "x"], only agent.run passes the filter, and
    // its path size is 2. An empty list, or a first word that starts no path, leaves nothing after
    // the filter, so maxByOrNull returns null. Among equally long matches, maxByOrNull keeps the
    // first one in tree order.
    val match = COMMAND_TREE
        .filter { words.size >= it.path.size && words.subList(0, it.path.size) == it.path }
        .maxByOrNull { it.path.size }
    // The count equals the matched path length, so the words from that index onward are the ones
    // left after the command path. In the example above, those are "--prompt" and "x".
    return match?.let { it to it.path.size }
}

/** The top-level groups, in order of first appearance. */
fun commandGroups(): List<String> = COMMAND_TREE.map { it.path.first() }.distinct()

/*
 * Describes every CLI subcommand as plain data and matches typed words to one of them. Shared
 * option and argument specs and allowed-value lists come first, the lists built from the training
 * enums' wire strings and turned into help text by oneOf. COMMAND_TREE then puts them together, so
 * keep that order: Kotlin initialises a file's top-level properties in source order, and a spec
 * declared below COMMAND_TREE would still be null when it is read. Each CommandSpec checks itself
 * when constructed, so one malformed entry makes the whole file fail to initialise. COMMANDS_BY_ID
 * looks commands up by id, and resolveCommand picks the longest matching path prefix.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.FeedbackExportFormat
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.training.spec.SpecValues

/**
 * The command tree, as pure data.
 */

/** Upper bound for `--limit`. */
const val LIMIT_MAX = 100

/** Targets `train retry --what` accepts. */
const val TRAIN_RETRY_AUTO = "auto"
/**
 * The same constants build TRAIN_RETRY_TARGETS, which `train retry --what` shows in its help, and
 * TRAIN_RETRY_AUTO is also that option's default. Renaming one of them changes both the documented
 * value and the default, with nothing else in this file to keep in step. Because they are `const
 * val`, they are compile-time strings and can be used anywhere a constant expression is required.
 */
const val TRAIN_RETRY_EXPORT = "export"
/**
 * This is the last of the three retry targets. TRAIN_RETRY_TARGETS lists them in the order auto,
 * export, registration, so the help shows `auto | export | registration`. Only TRAIN_RETRY_AUTO is
 * used anywhere else in this file.
 */
const val TRAIN_RETRY_REGISTRATION = "registration"


/**
 * Options shared by every command, documented once in `--help`.
 */
val GLOBAL_OPTIONS: List<OptionSpec> = listOf(
    OptionSpec("json", OptionKind.FLAG, "Emit machine-readable envelopes (stdout; stderr under `mcp serve --stdio`)", shortName = 'j'),
    OptionSpec("quiet", OptionKind.FLAG, "Suppress progress output on stderr", shortName = 'q'),
    OptionSpec("verbose", OptionKind.FLAG, "Verbose diagnostics on stderr", shortName = 'v'),
    OptionSpec("local", OptionKind.FLAG, "Force in-process execution, ignoring a running app"),
    OptionSpec("remote", OptionKind.FLAG, "Require the running app; fail if it is not reachable"),
    OptionSpec("endpoint", OptionKind.STRING, "Local API base URL", valueName = "<url>"),
    OptionSpec("yes", OptionKind.FLAG, "Assume yes for confirmation prompts", shortName = 'y'),
    OptionSpec("help", OptionKind.FLAG, "Show help for this command", shortName = 'h'),
)

/**
 * One shared instance serves `index build`, `index status`, `index clear`, `search`, `context` and
 * `agent run`. Editing its name, default or value name changes all six commands at once. The
 * default is the string ".", stored as text like every defaultValue here, so turning it into a
 * directory is left to whoever reads the option.
 */
private val REPO = OptionSpec("repo", OptionKind.STRING, "Repository root", defaultValue = ".", valueName = "<dir>")
/**
 * The description interpolates LIMIT_MAX once, when this property is initialised. With the
 * constant at 100 the help reads "Maximum results, 0-100", so the text follows any change to
 * LIMIT_MAX. The default "20" is a string, like every defaultValue here, and parsing it as an INT
 * is not done in this file; neither is the capping the text describes. The spec is shared by
 * `search`, `agent runs`, `train list`, `knowledge search` and `knowledge list`.
 */
private val LIMIT = OptionSpec("limit", OptionKind.INT, "Maximum results, 0-$LIMIT_MAX; a larger value is capped and the payload says so", defaultValue = "20", valueName = "<n>")

/** The `search --mode` values. */
val SEARCH_MODES: List<String> = listOf("keyword", "semantic", "hybrid", "symbol")

/** The `train setup --profile` values. */
val TRAIN_SETUP_PROFILES: List<String> = SpecValues.PROFILES
/**
 * Maps every JobState entry to its wire string, in enum declaration order. Adding, removing or
 * reordering a JobState entry changes what `train list --state` documents through oneOf, with no
 * edit needed here. The list is built once, when this file initialises.
 */
val TRAIN_LIST_STATES: List<String> = JobState.entries.map { it.wire }
/**
 * Built the same way from JobKind for `train list --kind`. It follows the enum's declaration
 * order, so new kinds appear in the help automatically.
 */
val TRAIN_LIST_KINDS: List<String> = JobKind.entries.map { it.wire }
/**
 * This is a fixed list, not derived from an enum, so a new retry target must be added both as a
 * constant above and here. Its order is the order `train retry --what` prints, for example `auto |
 * export | registration`.
 */
val TRAIN_RETRY_TARGETS: List<String> = listOf(
    TRAIN_RETRY_AUTO,
    TRAIN_RETRY_EXPORT,
    TRAIN_RETRY_REGISTRATION,
)

/** The `dataset compose --format` values. */
val DATASET_FEEDBACK_FORMATS: List<String> =
    FeedbackExportFormat.entries.map { it.wire }

/** The `model import --mode` values. */
val MODEL_IMPORT_MODES: List<String> = ImportMode.entries.map { it.wire }
/**
 * Holds whatever SpecValues.TASKS yields when this file initialises, the same way
 * TRAIN_SETUP_PROFILES takes SpecValues.PROFILES. `model import --task` renders it with oneOf, so
 * both the values and their order belong to SpecValues, not to this file.
 */
val MODEL_IMPORT_TASKS: List<String> = SpecValues.TASKS
/**
 * Holds the wire strings of every Verdict entry, in declaration order. `model rate` renders them
 * for its `--verdict` option, which is marked required, so every rating must name one of them.
 */
val MODEL_RATE_VERDICTS: List<String> = Verdict.entries.map { it.wire }

/**
 * This argument is shared by `train watch`, `status`, `logs`, `cancel`, `resume`, `retry` and
 * `delete`. It is neither optional nor variadic, so each of those commands takes exactly one job
 * id. `train run` does not use it; that command names the job to resume through its own `--resume`
 * option.
 */
private val JOB_ARG = ArgSpec("jobId", "Training job id (from `train list`)")

/** The registry model id argument. */
private val MODEL_ID_ARG = ArgSpec("modelId", "Registry model id (from `model list`)")

/**
 * The two override flags a warm-start resume accepts.
 */
private val BATCH_SIZE = OptionSpec(
    "batch-size",
    OptionKind.INT,
    "Per-device batch size for a warm-start resume (keep batch x accumulation equal)",
    valueName = "<n>",
)
/**
 * Together with BATCH_SIZE, this is offered only by `train run` and `train resume`. Neither spec
 * sets a defaultValue. The batch-size help asks that batch times accumulation stay unchanged. For
 * example, a run at batch 8 with accumulation 2 takes 16 samples per step; resuming with
 * `--batch-size 4` therefore needs `--grad-accum 4` to keep 4 × 4 = 16.
 */
private val GRAD_ACCUM = OptionSpec(
    "grad-accum",
    OptionKind.INT,
    "Gradient accumulation steps for a warm-start resume",
    valueName = "<n>",
)

/** The one generation knob `model chat` and `model compare` share. */
private val MAX_TOKENS = OptionSpec("max-tokens", OptionKind.INT, "Most tokens to generate per reply", valueName = "<n>")


/**
 * Every command the CLI implements.
 */
val COMMAND_TREE: List<CommandSpec> = listOf(

    // ── Identity ─────────────────────────────────────────────────
    CommandSpec(
        id = CommandId("auth.login"),
        path = listOf("auth", "login"),
        summary = "Sign in through your browser",
        options = listOf(OptionSpec("email", OptionKind.STRING, "Pre-fill the account email (an OAuth login_hint)", valueName = "<addr>")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("auth.logout"),
        listOf("auth", "logout"),
        "Clear stored credentials",
        mutating = true,
    ),
    CommandSpec(
        CommandId("auth.whoami"),
        listOf("auth", "whoami"),
        "Show the signed-in account",
    ),
    CommandSpec(
        CommandId("auth.hf-token"),
        listOf("auth", "hf-token"),
        "Store the Hugging Face token read from stdin (never argv); storing and --clear ask to confirm",
        options = listOf(
            OptionSpec("clear", OptionKind.FLAG, "Remove the stored token"),
            OptionSpec("status", OptionKind.FLAG, "Say where the token comes from: stored, environment or unset"),
        ),
    ),

    // ── Index ────────────────────────────────────────────────────
    CommandSpec(
        CommandId("index.build"),
        listOf("index", "build"),
        "Index a repository for search and grounding",
        options = listOf(
            REPO,
            OptionSpec("timeout", OptionKind.INT, "Budget in minutes (0 disables)", valueName = "<min>"),
            OptionSpec(
                "force",
                OptionKind.FLAG,
                "Re-index files that are already current — honoured only when a running app serves the command; the in-process backend indexes incrementally and reports forceHonoured: false",
            ),
        ),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(CommandId("index.status"), listOf("index", "status"), "Index freshness and counts", options = listOf(REPO)),
    CommandSpec(CommandId("index.clear"), listOf("index", "clear"), "Delete the index for a repository", options = listOf(REPO), mutating = true),

    // ── Search & grounding ───────────────────────────────────────
    CommandSpec(
        CommandId("search"),
        listOf("search"),
        "Search the index",
        options = listOf(
            REPO,
            LIMIT,
            OptionSpec("mode", OptionKind.STRING, SEARCH_MODES.joinToString(" | "), defaultValue = "hybrid"),
        ),
        args = listOf(ArgSpec("query", "What to search for", rest = true)),
    ),
    CommandSpec(
        CommandId("context"),
        listOf("context"),
        "Build a Context Pack for a task (the quillon_context grounding call)",
        options = listOf(
            REPO,
            OptionSpec("budget", OptionKind.INT, "Token budget", valueName = "<n>"),
        ),
        args = listOf(ArgSpec("task", "The task to ground", rest = true)),
    ),

    // ── Agents ───────────────────────────────────────────────────
    CommandSpec(CommandId("agent.list"), listOf("agent", "list"), "List installed agents"),
    CommandSpec(
        CommandId("agent.run"),
        listOf("agent", "run"),
        "Run one agent task",
        options = listOf(
            REPO,
        OptionSpec("agent", OptionKind.STRING, "Agent id", valueName = "<id>"),
        OptionSpec("prompt", OptionKind.STRING, "Task prompt", valueName = "<text>"),
        OptionSpec("prompt-file", OptionKind.STRING, "Read the prompt from a file", valueName = "<path>"),
        OptionSpec("model", OptionKind.STRING, "Model id", valueName = "<id>"),
        OptionSpec("provider", OptionKind.STRING, "Provider id", valueName = "<id>"),
        OptionSpec("output-dir", OptionKind.STRING, "Where to write artifacts", valueName = "<dir>"),
        OptionSpec("auto-approve", OptionKind.FLAG, "Apply staged edits without asking"),
        OptionSpec("max-tool-calls", OptionKind.INT, "Tool-call ceiling", defaultValue = "50"),
        OptionSpec("max-repair-attempts", OptionKind.INT, "Self-repair attempts", defaultValue = "2"),
        OptionSpec("no-index", OptionKind.FLAG, "Skip pre-run indexing"),
    ),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("agent.runs"),
        listOf("agent", "runs"),
        "List recent agent runs",
        options = listOf(LIMIT),
    ),
    CommandSpec(
        CommandId("agent.stream"),
        listOf("agent", "stream"),
        "Attach to a running agent",
        args = listOf(ArgSpec("runId", "Run id")),
        outputMode = OutputMode.STREAMING,
    ),
    CommandSpec(
        CommandId("agent.stop"),
        listOf("agent", "stop"),
        "Stop a running agent",
        args = listOf(ArgSpec("runId", "Run id")),
        mutating = true,
    ),

    // ── Edits ────────────────────────────────────────────────────
    CommandSpec(CommandId("edits.list"), listOf("edits", "list"), "List staged edits"),
    CommandSpec(
        CommandId("edits.show"),
        listOf("edits", "show"),
        "Show one staged edit as a diff",
        args = listOf(ArgSpec("editId", "Edit id")),
    ),
    CommandSpec(
        CommandId("edits.apply"),
        listOf("edits", "apply"),
        "Apply one staged edit",
        args = listOf(ArgSpec("editId", "Edit id")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("edits.reject"),
        listOf("edits", "reject"),
        "Discard one staged edit",
        args = listOf(ArgSpec("editId", "Edit id")),
        mutating = true,
    ),
    CommandSpec(CommandId("edits.apply-all"), listOf("edits", "apply-all"), "Apply every staged edit", mutating = true),

    // ── MCP ──────────────────────────────────────────────────────
    CommandSpec(
        CommandId("mcp.serve"),
        listOf("mcp", "serve"),
        "Serve the MCP tool catalogue",
        options = listOf(
            OptionSpec(
                "stdio",
                OptionKind.FLAG,
                "Serve over stdio — for a client that spawned this process (Claude Desktop, Zed, Continue, Windsurf, Cline). Needs --local: without it the backend probe hands the spawn to a running app, which has no route for it",
            ),
            OptionSpec(
                "http",
                OptionKind.FLAG,
                "Serve over HTTP/SSE — for a client that connects to a port",
            ),
            OptionSpec("client-id", OptionKind.STRING, "Client id for tool-policy selection", valueName = "<id>"),
        ),
        outputMode = OutputMode.STREAMING,
    ),
    CommandSpec(CommandId("mcp.tools"), listOf("mcp", "tools"), "List the advertised tool catalogue"),
    CommandSpec(CommandId("mcp.credential"), listOf("mcp", "credential"), "Print this client's MCP credential"),
    CommandSpec(
        CommandId("mcp.config"),
        listOf("mcp", "config"),
        "Print MCP client configuration",
        options = listOf(
            OptionSpec(
                "client",
                OptionKind.STRING,
                "claude-desktop | claude-code | cursor | zed | continue-dev | windsurf | cline",
                valueName = "<name>",
            ),
        ),
    ),

    // ── Server ───────────────────────────────────────────────────
    CommandSpec(
        CommandId("serve"),
        listOf("serve"),
        "Run the local Quillon runtime (Local API + MCP) in the foreground",
        outputMode = OutputMode.STREAMING,
    ),

    // ── Service ──────────────────────────────────────────────────
    CommandSpec(
        CommandId("service.install"),
        listOf("service", "install"),
        "Install `quillon serve` as a systemd user service (Linux)",
        options = listOf(
            OptionSpec(
                "unit-name",
                OptionKind.STRING,
                "Name of the unit file, without .service",
                defaultValue = "quillon",
                valueName = "<name>",
            ),
            OptionSpec("dry-run", OptionKind.FLAG, "Print the unit, env file and commands without writing"),
        ),
        mutating = true,
    ),

    // ── Models ───────────────────────────────────────────────────
    CommandSpec(
        CommandId("model.list"),
        listOf("model", "list"),
        "List models in the local registry (--cloud: the provider catalogue)",
        options = listOf(
            OptionSpec("cloud", OptionKind.FLAG, "List the provider catalogue instead of the local registry"),
        ),
    ),
    CommandSpec(
        CommandId("model.load"),
        listOf("model", "load"),
        "Load a local model",
        args = listOf(ArgSpec("modelId", "Model id")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.unload"),
        listOf("model", "unload"),
        "Unload a local model",
        args = listOf(ArgSpec("modelId", "Model id")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.pull"),
        listOf("model", "pull"),
        "Download a model from the catalogue",
        args = listOf(ArgSpec("modelId", "Model id")),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.import"),
        listOf("model", "import"),
        "Register a GGUF file, split set or Hugging Face directory",
        options = listOf(
            OptionSpec("mode", OptionKind.STRING, oneOf(MODEL_IMPORT_MODES), valueName = "<mode>"),
            OptionSpec("name", OptionKind.STRING, "Display name", valueName = "<name>"),
            OptionSpec("task", OptionKind.STRING, oneOf(MODEL_IMPORT_TASKS), valueName = "<task>"),
            OptionSpec(
                "convert",
                OptionKind.STRING,
                "Also convert a HF directory to GGUF: comma-separated quantisations, e.g. q4_k_m,q8_0",
                valueName = "<quants>",
            ),
        ),
        args = listOf(
            ArgSpec("path", "File or directory (a path on the target host with --remote)"),
        ),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.convert"),
        listOf("model", "convert"),
        "Convert a registered Hugging Face directory to GGUF (an export job)",
        options = listOf(
            OptionSpec(
                "artifacts",
                OptionKind.STRING,
                "Comma-separated GGUF artifacts, e.g. gguf_q4_k_m,gguf_q8_0",
                defaultValue = "gguf_q4_k_m",
                valueName = "<list>",
            ),
        ),
        args = listOf(MODEL_ID_ARG),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.info"),
        listOf("model", "info"),
        "Show one registry model: its record, GGUF header and lineage chain",
        args = listOf(MODEL_ID_ARG),
    ),
    CommandSpec(
        CommandId("model.rm"),
        listOf("model", "rm"),
        "Remove a model from the registry (a reference never deletes your file)",
        args = listOf(MODEL_ID_ARG),
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.chat"),
        listOf("model", "chat"),
        "Chat with a registry model",
        options = listOf(
            OptionSpec("prompt", OptionKind.STRING, "One user message", valueName = "<text>"),
            OptionSpec(
                "messages",
                OptionKind.STRING,
                "A JSON array of {role, content} messages, from a file or - for stdin",
                valueName = "< file>",
            ),
            OptionSpec("system", OptionKind.STRING, "A system message to put first", valueName = "<text>"),
            MAX_TOKENS,
        ),
        args = listOf(MODEL_ID_ARG),
        outputMode = OutputMode.STREAMING,
    ),
    CommandSpec(
        CommandId("model.compare"),
        listOf("model", "compare"),
        "Generate base-vs-tuned samples side by side (an eval job)",
        options = listOf(
            OptionSpec("to", OptionKind.STRING, "The model to compare against", valueName = "<modelId>"),
            OptionSpec(
                "prompts",
                OptionKind.STRING,
                "Up to 8 prompts as a JSON array, from a file or - for stdin",
                required = true,
                valueName = "< file>",
            ),
            MAX_TOKENS,
        ),
        args = listOf(MODEL_ID_ARG),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("model.rate"),
        listOf("model", "rate"),
        "Rate one reply, optionally with a correction, for the next retrain",
        options = listOf(
            OptionSpec("verdict", OptionKind.STRING, oneOf(MODEL_RATE_VERDICTS), required = true, valueName = "<verdict>"),
            OptionSpec("prompt", OptionKind.STRING, "The user message that was answered", valueName = "<text>"),
            OptionSpec("output", OptionKind.STRING, "The reply being rated", valueName = "<text>"),
            OptionSpec(
                "sample",
                OptionKind.STRING,
                "A JSON {prompt, output} object, from a file or - for stdin",
                valueName = "< file>",
            ),
            OptionSpec("correction", OptionKind.STRING, "What the reply should have been", valueName = "<text>"),
            OptionSpec("compare-model", OptionKind.STRING, "The model it was compared with", valueName = "<id>"),
        ),
        args = listOf(MODEL_ID_ARG),
        mutating = true,
    ),

    // ── Training ─────────────────────────────────────────────────
    CommandSpec(
        CommandId("train.setup"),
        listOf("train", "setup"),
        "Provision the training runtime on this host (downloads several GB)",
        options = listOf(
            OptionSpec("profile", OptionKind.STRING, oneOf(TRAIN_SETUP_PROFILES), defaultValue = "auto", valueName = "<profile>"),
            OptionSpec("build-llama-cpp", OptionKind.FLAG, "Build llama.cpp from source on this host"),
        ),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.doctor"),
        listOf("train", "doctor"),
        "Report what this host can train and serve (the capability report)",
        options = listOf(
            OptionSpec("refresh", OptionKind.FLAG, "Re-read the host and re-run the micro-train probes"),
            OptionSpec("measure-memcg", OptionKind.FLAG, "Measure whether CUDA memory is charged to a cgroup (Linux, CUDA)"),
        ),
    ),
    CommandSpec(
        CommandId("train.schema"),
        listOf("train", "schema"),
        "Print the training spec JSON Schema, or a bundled example spec",
        options = listOf(
            OptionSpec("example", OptionKind.STRING, "Print this example spec instead", valueName = "<name>"),
        ),
    ),
    CommandSpec(
        CommandId("train.validate"),
        listOf("train", "validate"),
        "Validate a training spec on the host that would run it",
        options = listOf(
            OptionSpec("plan", OptionKind.FLAG, "Also resolve it and estimate memory and disk"),
        ),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin")),
    ),
    CommandSpec(
        CommandId("train.start"),
        listOf("train", "start"),
        "Queue a training job on the running owner (the app or `serve`)",
        options = listOf(
            OptionSpec("idempotency-key", OptionKind.STRING, "Replays the earlier job instead of starting a second one", valueName = "<key>"),
        ),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.run"),
        listOf("train", "run"),
        "Run a training job and follow it until it settles (Ctrl-C checkpoints)",
        options = listOf(
            OptionSpec("resume", OptionKind.STRING, "Resume this job instead of starting one", valueName = "<jobId>"),
            BATCH_SIZE,
            GRAD_ACCUM,
        ),
        args = listOf(ArgSpec("spec", "Spec file, or - for stdin", optional = true)),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.watch"),
        listOf("train", "watch"),
        "Follow a job's events until it settles",
        options = listOf(OptionSpec("after", OptionKind.INT, "Start after this event sequence number", valueName = "<seq>")),
        args = listOf(JOB_ARG),
        outputMode = OutputMode.STREAMING,
    ),
    CommandSpec(
        CommandId("train.list"),
        listOf("train", "list"),
        "List training jobs, newest first",
        options = listOf(
            OptionSpec("state", OptionKind.STRING, oneOf(TRAIN_LIST_STATES), valueName = "<state>"),
            OptionSpec("kind", OptionKind.STRING, oneOf(TRAIN_LIST_KINDS), valueName = "<kind>"),
            LIMIT,
        ),
    ),
    CommandSpec(
        CommandId("train.status"),
        listOf("train", "status"),
        "Show one job: summary, artifacts, attempts and its latest events",
        options = listOf(OptionSpec("spec", OptionKind.FLAG, "Include the canonical spec (what you edit to retrain)")),
        args = listOf(JOB_ARG),
    ),
    CommandSpec(
        CommandId("train.logs"),
        listOf("train", "logs"),
        "Print a job's redacted runner log",
        options = listOf(OptionSpec("tail", OptionKind.INT, "Lines from the end, 1-5000", defaultValue = "200", valueName = "<n>")),
        args = listOf(JOB_ARG),
    ),
    CommandSpec(
        CommandId("train.cancel"),
        listOf("train", "cancel"),
        "Stop a job (checkpoints first unless --now)",
        options = listOf(OptionSpec("now", OptionKind.FLAG, "Stop without writing a checkpoint")),
        args = listOf(JOB_ARG),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.resume"),
        listOf("train", "resume"),
        "Resume an interrupted or cancelled job on the running owner",
        options = listOf(BATCH_SIZE, GRAD_ACCUM),
        args = listOf(JOB_ARG),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.retry"),
        listOf("train", "retry"),
        "Retry a failed job's export or model registration",
        options = listOf(OptionSpec("what", OptionKind.STRING, oneOf(TRAIN_RETRY_TARGETS), defaultValue = TRAIN_RETRY_AUTO, valueName = "<what>")),
        args = listOf(JOB_ARG),
        mutating = true,
    ),
    CommandSpec(
        CommandId("train.delete"),
        listOf("train", "delete"),
        "Delete a settled job's run directory (registered models stay)",
        args = listOf(JOB_ARG),
        mutating = true,
    ),

    // ── Datasets ─────────────────────────────────────────────────
    CommandSpec(
        CommandId("dataset.add"),
        listOf("dataset", "add"),
        "Add a JSONL dataset (content-addressed; re-adding is a no-op)",
        options = listOf(
            OptionSpec("name", OptionKind.STRING, "Dataset name (default: the file name)", valueName = "<name>"),
        ),
        args = listOf(
            ArgSpec("file", "A .jsonl file (or a .json array, without --name or --remote)"),
        ),
        outputMode = OutputMode.STREAMING,
        mutating = true,
    ),
    CommandSpec(
        CommandId("dataset.list"),
        listOf("dataset", "list"),
        "List datasets",
    ),
    CommandSpec(
        CommandId("dataset.compose"),
        listOf("dataset", "compose"),
        "Build a dataset from other datasets and/or a model's rated replies",
        options = listOf(
            OptionSpec("concat", OptionKind.LIST, "A dataset id to include", valueName = "<ds-id>"),
            OptionSpec("feedback", OptionKind.STRING, "Turn this model's rated replies into rows", valueName = "<modelId>"),
            OptionSpec("format", OptionKind.STRING, oneOf(DATASET_FEEDBACK_FORMATS), defaultValue = "sft", valueName = "<format>"),
            OptionSpec("name", OptionKind.STRING, "Dataset name", valueName = "<name>"),
        ),
        mutating = true,
    ),

    // ── Providers ────────────────────────────────────────────────
    CommandSpec(CommandId("provider.list"), listOf("provider", "list"), "List AI providers and their status"),
    CommandSpec(
        CommandId("provider.set"),
        listOf("provider", "set"),
        "Set the active provider",
        args = listOf(ArgSpec("providerId", "Provider id")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("provider.test"),
        listOf("provider", "test"),
        "Validate a provider's credentials",
        args = listOf(ArgSpec("providerId", "Provider id")),
    ),

    // ── Knowledge ────────────────────────────────────────────────
    CommandSpec(
        CommandId("knowledge.search"),
        listOf("knowledge", "search"),
        "Search team knowledge",
        options = listOf(LIMIT),
        args = listOf(ArgSpec("query", "What to search for", rest = true)),
    ),
    CommandSpec(
        CommandId("knowledge.add"),
        listOf("knowledge", "add"),
        "Add a knowledge entry",
        options = listOf(OptionSpec("title", OptionKind.STRING, "Entry title", required = true, valueName = "<text>")),
        args = listOf(ArgSpec("body", "Entry body", rest = true)),
        mutating = true,
    ),
    CommandSpec(CommandId("knowledge.list"), listOf("knowledge", "list"), "List knowledge entries", options = listOf(LIMIT)),

    // ── Domain packs ─────────────────────────────────────────────
    CommandSpec(CommandId("pack.list"), listOf("pack", "list"), "List domain packs"),
    CommandSpec(
        CommandId("pack.enable"),
        listOf("pack", "enable"),
        "Enable a domain pack",
        args = listOf(ArgSpec("packId", "Pack id")),
        mutating = true,
    ),
    CommandSpec(
        CommandId("pack.disable"),
        listOf("pack", "disable"),
        "Disable a domain pack",
        args = listOf(ArgSpec("packId", "Pack id")),
        mutating = true,
    ),

    // ── Policy ───────────────────────────────────────────────────
    CommandSpec(CommandId("policy.show"), listOf("policy", "show"), "Show the effective org policy"),
    CommandSpec(
        CommandId("policy.set"),
        listOf("policy", "set"),
        "Set an org policy value",
        args = listOf(ArgSpec("key", "Policy key"), ArgSpec("value", "New value")),
        mutating = true,
    ),

    // ── Diagnostics ──────────────────────────────────────────────
    CommandSpec(CommandId("status"), listOf("status"), "Show app, server and backend status"),

    // ── Config ───────────────────────────────────────────────────
    CommandSpec(
        CommandId("config.get"),
        listOf("config", "get"),
        "Read a config value",
        args = listOf(ArgSpec("key", "Config key", optional = false)),
    ),
    CommandSpec(
        CommandId("config.set"),
        listOf("config", "set"),
        "Write a config value",
        args = listOf(ArgSpec("key", "Config key"), ArgSpec("value", "New value")),
        mutating = true,
    ),
    CommandSpec(CommandId("config.path"), listOf("config", "path"), "Print config and data locations"),
)

/**
 * One subcommand. [path] is the subcommand path — `listOf("chat", "list")` is `chat list` — and
 * must be non-empty.
 */
data class CommandSpec(
    val id: CommandId,
    val path: List<String>,
    val summary: String,
    val options: List<OptionSpec> = emptyList(),
    val args: List<ArgSpec> = emptyList(),
    val outputMode: OutputMode = OutputMode.UNARY,
    val mutating: Boolean = false,
) {
    // These checks run on every construction. Because COMMAND_TREE builds all its specs while this
    // file initialises, a failed `require` throws IllegalArgumentException at that point, and the
    // first access to any top-level property here then fails too. Both rules are fixed by the spec
    // itself, not left to the parser.
    init {
        // A non-empty path also guarantees that `commandGroups` can call `first()` and that
        // resolveCommand never matches an empty prefix. `dropLast(1)` on an empty or one-element
        // args list leaves nothing to check, so those always pass. Args of [key, value] pass, and
        // any list with a `rest` arg before the last fails. The error message names the command by
        // its joined path.
        require(path.isNotEmpty()) { "CommandSpec.path must not be empty" }
        // Only the last positional argument may take a variable number of values.
        require(args.dropLast(1).none { it.rest }) {
            "only the final arg of '${path.joinToString(" ")}' may be variadic"
        }
    }

    // This is a getter declared in the class body, so it is recomputed on each access. It is not
    // one of the data class's constructor properties, so it takes no part in equals, hashCode,
    // copy or toString. For example, a path of ["train", "retry"] gives "train retry".
    val invocation: String get() = path.joinToString(" ")
}

/** Specs indexed by id. */
val COMMANDS_BY_ID: Map<CommandId, CommandSpec> = COMMAND_TREE.associateBy { it.id }

/**
 * Resolve [words] against the command tree.
 *
 * Returns the command and how many leading words it consumed, or null when
 * nothing matches. Matching is exact on the literal segments of
 * [CommandSpec.path]: `["search", "frob"]` resolves to `(search, 1)` and
 * `frob` is left over, *not* rejected as an unknown command.
 *
 * The longest path wins, so `["knowledge", "add", "x"]` picks
 * `knowledge add` rather than whatever is registered under `knowledge`
 * alone.
 */
fun resolveCommand(words: List<String>): Pair<CommandSpec, Int>? {
    // Each call scans the whole tree and keeps every spec whose path equals the first words. The
    // size check comes first so that `subList` cannot go out of range when fewer words were typed
    // than the path has. For ["train", "list", "--state", "queued"], only `train list` survives.
    // Empty words match nothing, because every path is non-empty, so the result is null. If two
    // specs shared an identical path, maxByOrNull would return the earlier one in COMMAND_TREE.
    val match = COMMAND_TREE
        .filter { spec ->
            words.size >= spec.path.size &&
                words.subList(0, spec.path.size) == spec.path
        }
        .maxByOrNull { it.path.size }
        ?: return null
    // The consumed count is always the matched path's length, because matching is an exact prefix.
    // A caller can treat words from that index on as options and arguments. For example,
    // ["knowledge", "add", "--title", "T", "body"] returns (knowledge add, 2), so the rest starts
    // at "--title".
    return match to match.path.size
}

/** The distinct first path segments. */
fun commandGroups(): List<String> = COMMAND_TREE.map { it.path.first() }.distinct()

/** `a | b | c`, the way option values are documented in help. */
private fun oneOf(values: List<String>): String = values.joinToString(" | ")

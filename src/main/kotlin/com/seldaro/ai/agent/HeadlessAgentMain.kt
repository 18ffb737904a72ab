package com.seldaro.ai.agent

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.HeadlessRepoIndexer
import com.seldaro.ai.indexer.NodeIndexOutcome
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.activateEnabledPacks
import com.seldaro.ai.packs.enabledWithoutCredential
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.policy.OrgPolicyGate
import com.seldaro.ai.policy.OrgPolicyManager
import com.seldaro.ai.util.DiffOp
import com.seldaro.ai.util.diffLines
import com.seldaro.ai.web.WebSearchService
import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.app.PlatformType
import com.seldaro.core.constant.Environment
import com.seldaro.core.di.coreModule
import com.seldaro.storage.di.storageModule
import java.io.File
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.koin.core.context.GlobalContext

/**
 * Non-interactive agent entry point: runs ONE agent task headless — no
 * window, no TTY prompts — and exits. Every run is bounded by a wall-clock
 * timeout and a tool-call budget, and failures surface as exit codes.
 *
 * Exit codes: 0 completed, 2 completed but verification still failing after
 * the repair budget (applied edits rolled back), 3 agent error / timeout,
 * 64 bad usage.
 */
const val EXIT_OK = 0
const val EXIT_VERIFICATION_FAILED = 2
const val EXIT_AGENT_ERROR = 3
const val EXIT_BAD_USAGE = 64

/** Hard wall-clock cap for one run — unattended work must not hang forever. */
private const val RUN_TIMEOUT_MS = 60L * 60_000

/**
 * Tool-call budget when --max-tool-calls is absent; parsing rejects zero and negatives.
 */
private const val DEFAULT_MAX_TOOL_CALLS = 50

/** Default number of verification-repair re-engagements after a failed verification. */
private const val DEFAULT_MAX_REPAIR_ATTEMPTS = 2

/** Default minutes spent indexing `--repo` before the agent loop starts. */
private const val DEFAULT_INDEX_TIMEOUT_MIN = 10

/** How long to wait for the org policy to settle before continuing unrestricted. */
private const val ORG_POLICY_WAIT_MS = 12_000L

/** Env var carrying the job-grant JWT (see [JobGrant]). */
const val ENV_JOB_GRANT = "SELDARO_JOB_GRANT"

/**
 * Returns null on an unknown flag, a missing value, or a number out of range. A repeated flag
 * keeps its last value, so --no-index and --index-timeout override each other in order.
 */
fun parseHeadlessArgs(argv: List<String>): HeadlessConfig? {
    var prompt: String? = null
    var promptFile: String? = null
    var repo: String? = null
    var model: String? = null
    var provider: String? = null
    var outputDir: String? = null
    var autoApprove = false
    var maxToolCalls = DEFAULT_MAX_TOOL_CALLS
    var maxRepairAttempts = DEFAULT_MAX_REPAIR_ATTEMPTS
    var agent: String? = null
    var indexTimeoutMinutes = DEFAULT_INDEX_TIMEOUT_MIN
    var i = 0
    // Value-taking flags consume their value with ++i; the i++ at the loop end then moves to the
    // next flag.
    while (i < argv.size) {
        when (argv[i]) {
            "--prompt" -> prompt = argv.getOrNull(++i) ?: return null
            "--prompt-file" -> promptFile = argv.getOrNull(++i) ?: return null
            "--repo" -> repo = argv.getOrNull(++i) ?: return null
            "--model" -> model = argv.getOrNull(++i) ?: return null
            "--provider" -> provider = argv.getOrNull(++i) ?: return null
            "--output-dir" -> outputDir = argv.getOrNull(++i) ?: return null
            "--auto-approve" -> autoApprove = true
            "--max-tool-calls" -> maxToolCalls = argv.getOrNull(++i)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
            "--max-repair-attempts" ->
                maxRepairAttempts = argv.getOrNull(++i)?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            "--agent" -> agent = argv.getOrNull(++i)?.takeIf { it.isNotBlank() } ?: return null
            "--index-timeout" ->
                indexTimeoutMinutes = argv.getOrNull(++i)?.toIntOrNull()?.takeIf { it >= 0 } ?: return null
            "--no-index" -> indexTimeoutMinutes = 0
            else -> return null
        }
        i++
    }
    // A run with no task, no working dir, no model, or no sink is a
    // configuration mistake — reject before any engine or network work.
    if ((prompt != null) == (promptFile != null)) return null // exactly one source
    // Only the inline prompt is checked here; a blank prompt file is rejected in main after
    // reading.
    if (prompt != null && prompt.isBlank()) return null
    if (repo.isNullOrBlank()) return null
    if (model.isNullOrBlank()) return null
    if (outputDir.isNullOrBlank()) return null
    return HeadlessConfig(prompt, promptFile, repo, model, provider, outputDir, autoApprove, maxToolCalls,
        maxRepairAttempts, agent, indexTimeoutMinutes)
}

fun headlessUsage(): String = """
    Usage: acme-ai-agent --prompt <text> | --prompt-file <path>
                            --repo <dir> --model <id> --output-dir <path>
                            [--provider <id>] [--auto-approve] [--max-tool-calls <n>]
                            [--agent <id>] [--index-timeout <min> | --no-index]

    Runs ONE agent task non-interactively and exits.
      --prompt <text>        The task. Mutually exclusive with --prompt-file.
      --prompt-file <path>   Read the task from a file (for prompts with shell-hostile quoting).
      --repo <dir>           Working/indexed directory the agent operates on (trusted for writes).
      --model <id>           Model id (e.g. claude-opus-4-5).
      --provider <id>        Optional provider id; defaults to the configured active provider.
      --output-dir <path>    Where transcript.json / patch.diff / verification.json are written.
      --auto-approve         Approve tool calls automatically; staged edits are applied at the
                             end ONLY if per-file verification passes. WITHOUT this flag the run
                             is plan-only: plan mode is on and every approval-gated (mutating)
                             tool call is denied.
      --max-tool-calls <n>   Tool-call budget for the run (default 50).
      --max-repair-attempts <n>  On post-run verification failure, re-engage the agent with the
                             failures up to <n> times (default 2; 0 disables;
                             --auto-approve only). The shared 1h wall-clock cap spans all attempts.
      --agent <id>           Named agent to run as (e.g. code-reviewer, test-writer, migration,
                             docs, or any id from ~/.acme/agents/*.json). Applies the agent's
                             prompt policy, tool scope, and verification recipe to the run.
      --index-timeout <min>  Minutes to spend indexing --repo before the run starts
                             (default 10). Compute nodes clone a repo and index
                             nothing, which leaves semantic_search / seldaro_context /
                             ground_task reachable and EMPTY — an answer a model reads as
                             "not present". This budget is spent before the run clock
                             starts. Exhausting it leaves a PARTIAL index, and the prompt
                             says so rather than claiming the repo is indexed.
      --no-index             Same as --index-timeout 0. Skips indexing entirely.

    Exit codes: 0 completed (verification passed or nothing to verify),
                2 completed but verification still failing after up to N repair attempts
                  (applied edits rolled back),
                3 agent error or timeout, 64 bad usage.
""".trimIndent()

/**
 * The message sent to the model for [promptText] run inside [repoPath], with
 * the [grounding] pack prepended when it is non-empty and not a
 * "No context found" answer.
 */
fun composeHeadlessPrompt(grounding: String?, repoPath: String, promptText: String): String {
    // For example, repo "/w" and prompt "fix" give "Working directory: /w\n\nfix".
    val base = "Working directory: $repoPath\n\n$promptText"
    val pack = grounding?.trim().orEmpty()
    // Checked after trimming, so leading whitespace before "No context found" still drops the
    // pack.
    val usable = pack.isNotEmpty() && !pack.startsWith("No context found")
    return if (usable) "$pack\n\n---\n\n$base" else base
}

/** Keep re-engaging iff verification still failed and attempts remain. Pure. */
fun shouldContinueRepair(attempt: Int, maxRepairAttempts: Int, verificationFailed: Boolean): Boolean =
    verificationFailed && attempt < maxRepairAttempts

/**
 * Identity of a verification result set for stall detection: per failed file,
 * its path plus its captured error text. Passed files are excluded. Pure.
 */
fun failureSignature(results: List<VerifyResult>): Set<Pair<String, String>> =
    results.mapNotNull { r ->
        val f = r.outcome as? VerifyOutcome.Failed ?: return@mapNotNull null
        r.filePath to f.errorText
    }.toSet()

/**
 * Build the user message that re-engages the agent with verification failure
 * evidence, or an empty string when there is nothing to repair. Pure.
 */
fun composeRepairPrompt(
    failures: List<VerifyResult>,
    applyFailurePaths: List<String> = emptyList(),
): String {
    if (failures.isEmpty() && applyFailurePaths.isEmpty()) return ""
    val sb = StringBuilder()
    sb.appendLine("The edits you just made FAILED verification and were rolled back. Re-issue corrected write_file/edit_file calls for ONLY these files:")
    for (r in failures) {
        val f = r.outcome as? VerifyOutcome.Failed ?: continue
        sb.appendLine()
        sb.appendLine("### ${r.filePath} (${r.language?.name ?: "unknown"})")
        // For example, an 80-line error keeps its first 50 lines followed by the truncation
        // marker.
        val lines = f.errorText.lineSequence().toList()
        sb.appendLine(lines.take(REPAIR_ERROR_LINES).joinToString("\n"))
        if (lines.size > REPAIR_ERROR_LINES) sb.appendLine("…(truncated)")
    }
    for (path in applyFailurePaths) {
        sb.appendLine()
        sb.appendLine("### $path")
        sb.appendLine("could not be written to disk — retry the edit.")
    }
    // Drops the trailing newline so the prompt ends at its last line.
    return sb.toString().trimEnd()
}

/** Cap on re-injected verifier output per file — keeps the repair prompt bounded. */
private const val REPAIR_ERROR_LINES = 50

/**
 * One apply+verify pass over the currently-Pending staged edits — the single
 * shared gate used both for the first pass and for every repair attempt, so a
 * repaired file must pass exactly as an original one does. Staged writes are
 * applied before verification so verifiers read the real files on disk.
 */
suspend fun applyAndVerify(
    pendingEdits: PendingEditsStore,
    fileSystem: FileSystem,
    verifier: SelfVerifier,
    agentDef: AgentDefinition?,
): ApplyVerifyOutcome {
    // Only Pending edits are taken, so edits applied or undone in an earlier pass are not applied
    // again.
    val toApply = pendingEdits.edits.value.filter { it.status == PendingEdit.Status.Pending }
    var appliedCount = 0
    var verificationFailed = false
    val applyFailurePaths = mutableListOf<String>()
    for (pe in toApply) {
        // An apply failure fails the pass even though the verifier never sees that file. The path
        // is also fed back in the repair prompt.
        pendingEdits.apply(pe.id, fileSystem).fold(
            onSuccess = { appliedCount++; println("[apply] ${pe.filePath}") },
            onFailure = {
                System.err.println("[acme-ai-agent] Failed to apply staged edit for ${pe.filePath}: ${it.message}")
                verificationFailed = true
                applyFailurePaths += pe.filePath
            },
        )
    }
    val verifications = mutableListOf<VerifyResult>()
    // Each path is verified once, reading the final on-disk content, even if several staged edits
    // touched it.
    for (path in toApply.map { it.filePath }.distinct()) {
        // An unreadable file, or a verifier that throws, yields no result and does not by itself
        // fail the pass.
        val content = fileSystem.readFile(path) ?: continue
        val result = runCatching { verifier.verify(path, content) }.getOrNull() ?: continue
        verifications.add(result)
        if (result.outcome is VerifyOutcome.Failed) {
            verificationFailed = true
            System.err.println("[verify] FAILED ${result.filePath}")
        } else {
            // Prints the lowercased outcome class name, such as "ok" or "skipped".
            println("[verify] ${result.outcome::class.simpleName?.lowercase()} ${result.filePath}")
        }
    }
    // An agent whose recipe demands a clean exit fails the run unless every
    // edit it applied verified.
    val def = agentDef
    // Requires at least one applied edit, so a run that applied nothing is not failed by this
    // rule.
    if (def?.verification?.requireCleanExit == true && appliedCount > 0 &&
        verifications.any { it.outcome is VerifyOutcome.Failed }
    ) {
        verificationFailed = true
        System.err.println("[acme-ai-agent] Agent '${def.id}' requires a clean verified exit, but an applied edit failed verification.")
    }
    return ApplyVerifyOutcome(toApply, appliedCount, verifications, applyFailurePaths, verificationFailed)
}

/**
 * Drive the apply → verify → re-engage loop.
 *
 * Each pass applies and verifies the Pending staged edits. When verification
 * fails the applied edits are rolled back and — while attempts remain —
 * [reengage] is called with a repair prompt built from the failures, after
 * the edits that passed are re-staged. The loop ends when verification
 * passes, the budget is spent, the same failures recur, the repair turn
 * stages nothing new, [reengage] returns false, or [refusalDuringRepair]
 * reports a provider refusal.
 */
suspend fun runRepairLoop(
    pendingEdits: PendingEditsStore,
    fileSystem: FileSystem,
    verifier: SelfVerifier,
    agentDef: AgentDefinition?,
    maxRepairAttempts: Int,
    refusalDuringRepair: () -> String? = { null },
    reengage: suspend (repairPrompt: String) -> Boolean,
): RepairSummary {
    val attemptLog = mutableListOf<AttemptRecord>()
    var repairAttempt = 0
    // Failure signature of the previous attempt. A repair that reproduces it
    // means re-engaging has stalled — stop instead of burning the budget.
    var prevSignature: Set<Pair<String, String>>? = null

    while (true) {
        val pass = applyAndVerify(pendingEdits, fileSystem, verifier, agentDef)
        if (!pass.verificationFailed) {
            attemptLog.add(AttemptRecord(repairAttempt, pass.appliedCount, pass.verifications, rolledBack = false))
            // The passing pass's staged edits become patch.diff. After a repair these include the
            // re-staged passing files.
            return RepairSummary(pass.stagedThisAttempt, pass.appliedCount, pass.verifications, attemptLog, false,
                repairAttempt, false)
        }
        // Verification failed — roll the applied edits back off disk.
        if (pass.appliedCount > 0) {
            System.err.println("[acme-ai-agent] Verification failed — rolling back ${pass.appliedCount} applied edit(s).")
            // Undo is repeated once per applied edit, so apply failures are never undone. A failed
            // undo step is only logged and the loop goes on, which can leave part of an edit on
            // disk.
            repeat(pass.appliedCount) {
                pendingEdits.undoLast(fileSystem).onFailure { e ->
                    System.err.println("[acme-ai-agent] Rollback step failed: ${e.message}")
                }
            }
        }
        attemptLog.add(AttemptRecord(repairAttempt, pass.appliedCount, pass.verifications, rolledBack = true))
        // A give-up summary carries no staged edits, so patch.diff is empty whenever verification
        // ends failed.
        val giveUp = RepairSummary(emptyList(), 0, pass.verifications, attemptLog, true, repairAttempt, false)
        if (!shouldContinueRepair(repairAttempt, maxRepairAttempts, verificationFailed = true)) return giveUp
        val signature = failureSignature(pass.verifications)
        // Signatures compare as sets, so order does not matter. Two passes that fail only on apply
        // both have an empty signature and count as a stall.
        if (prevSignature != null && signature == prevSignature) return giveUp
        prevSignature = signature
        // Re-engage the agent with this verification evidence.
        val failures = pass.verifications.filter { v -> v.outcome is VerifyOutcome.Failed }
        val repairPrompt = composeRepairPrompt(failures, pass.applyFailurePaths)
        if (repairPrompt.isBlank()) return giveUp
        // Carry forward the files that verified, so a repair that returns only
        // the fix(es) doesn't silently drop the passing work.
        val failedPaths = failures.map { it.filePath }.toSet() + pass.applyFailurePaths.toSet()
        // Re-staged with the current disk content as the original. After a successful rollback
        // that is the pre-edit text, so the diff stays relative to the untouched file.
        pass.stagedThisAttempt.filter { it.filePath !in failedPaths }.forEach { kept ->
            pendingEdits.stage(newPendingEdit(kept.filePath, fileSystem.readFile(kept.filePath), kept.newContent))
        }
        // Counted before re-engaging, after the kept edits are re-staged, so only edits the repair
        // turn itself stages count as new.
        val beforePending = pendingEdits.edits.value.count { it.status == PendingEdit.Status.Pending }
        val ok = reengage(repairPrompt)
        // Counted after the call whatever it returned, so the summary reports attempts actually
        // made.
        repairAttempt++
        val refused = refusalDuringRepair()
        if (ok && refused == null) {
            val afterPending = pendingEdits.edits.value.count { it.status == PendingEdit.Status.Pending }
            // A repair turn that staged nothing new would re-verify the same edits, so the loop
            // stops as failed.
            if (afterPending <= beforePending) {
                return RepairSummary(emptyList(), 0, pass.verifications, attemptLog, true, repairAttempt, false)
            }
            // Loop: the repaired edits are staged and Pending — apply+verify them next.
            continue
        }
        if (refused != null) {
            System.err.println("[acme-ai-agent] Repair turn refused by the provider ($refused) — ending the repair loop instead of re-asking.")
        }
        // Reached when reengage returned false or the provider refused; both end failed with the
        // last flag set.
        return RepairSummary(emptyList(), 0, pass.verifications, attemptLog, true, repairAttempt, true)
    }
}

fun main(args: Array<String>) {
    val config = parseHeadlessArgs(args.toList())
    if (config == null) {
        System.err.println(headlessUsage())
        exitProcess(EXIT_BAD_USAGE)
    }
    // When prompt is null, parsing guarantees promptFile is set.
    val promptText = config.prompt ?: run {
        val f = File(config.promptFile!!)
        if (!f.isFile || !f.canRead()) {
            System.err.println("[acme-ai-agent] Cannot read --prompt-file: ${f.absolutePath}")
            exitProcess(EXIT_BAD_USAGE)
        }
        val text = f.readText()
        if (text.isBlank()) {
            System.err.println("[acme-ai-agent] --prompt-file is empty: ${f.absolutePath}")
            exitProcess(EXIT_BAD_USAGE)
        }
        text
    }
    val repoDir = File(config.repo)
    if (!repoDir.isDirectory) {
        System.err.println("[acme-ai-agent] --repo is not a directory: ${repoDir.absolutePath}")
        exitProcess(EXIT_BAD_USAGE)
    }
    // Only Exception is mapped to exit 3; Errors propagate.
    val exitCode = try {
        runHeadless(config, promptText, repoDir.absolutePath)
    } catch (e: Exception) {
        System.err.println("[acme-ai-agent] Fatal: ${e.message ?: e::class.simpleName}")
        EXIT_AGENT_ERROR
    }
    exitProcess(exitCode)
}

internal fun runHeadless(config: HeadlessConfig, promptText: String, repoPath: String): Int {
    // Must run before GlobalContext.get(), which needs a started Koin context.
    initSeldaroSdk(
        AppStartupConfig(
            appName = "Acme AI",
            appDescription = "Your AI assistant, everywhere",
            platformType = PlatformType.Desktop,
            environment = Environment.prod,
            baseUrl = "https://api.acme.example",
        ),
        listOf(storageModule, coreModule),
    )
    // Restore the saved auth session; a failure is not fatal.
    try {
        AuthHandler.shared().checkIfLoggedIn()
    } catch (e: Exception) {
        System.err.println("[acme-ai-agent] Auth session restore failed (continuing): ${e.message}")
    }
    val koin = GlobalContext.get()

    // Force the local index database to open now, so a broken database ends
    // the run with a clear diagnostic rather than an opaque crash later.
    try {
        koin.get<SeldaroDatabase>()
    } catch (e: Exception) {
        System.err.println("[acme-ai-agent] FATAL — Could not open the local index database: ${e.message}. Try removing ~/.acme-ai/index.db and retrying.")
        return EXIT_AGENT_ERROR
    }

    val providerRegistry = koin.get<AIProviderRegistry>()
    // The switch precedes reading currentProvider, so the policy gate judges the chosen provider.
    config.provider?.let { id ->
        if (!providerRegistry.switchProvider(id)) {
            System.err.println("[acme-ai-agent] Unknown provider '${config.provider}'. Known: ${providerRegistry.providers.joinToString { it.identifier }}")
            return EXIT_BAD_USAGE
        }
    }
    val provider = providerRegistry.currentProvider.value ?: run {
        System.err.println("[acme-ai-agent] No AI provider is available.")
        return EXIT_AGENT_ERROR
    }

    // Org-policy gate: wait (bounded) for the policy to settle, then refuse
    // the run if the policy denies the active provider.
    val orgPolicyManager = koin.getOrNull<OrgPolicyManager>()
    if (orgPolicyManager != null) {
        // This blocks the main thread for at most ORG_POLICY_WAIT_MS.
        val settled = runBlocking {
            withTimeoutOrNull(ORG_POLICY_WAIT_MS) { orgPolicyManager.settled.await() }
        }
        if (settled == null) {
            System.err.println("[acme-ai-agent] Org policy fetch timed out; continuing unrestricted.")
        }
        // Evaluated even after a timeout, against whatever policy value is current then.
        val denied = OrgPolicyGate.denialReason(
            orgPolicyManager.policy.value, provider.identifier, provider.requiresApiKey,
        )
        if (denied != null) {
            System.err.println("[acme-ai-agent] Refused by org policy: $denied")
            // A policy refusal exits as bad usage, not as an agent error.
            return EXIT_BAD_USAGE
        }
    }

    val fileSystem: FileSystem = koin.get()
    val processRunner: ProcessRunner = koin.get()
    val dataRepository: AppDataRepository = koin.get()
    val verifier: SelfVerifier = koin.get()
    val runStore: AgentRunStore = koin.get()

    val pendingEditsStore = PendingEditsStore()
    // Captures every mutating write as a pending edit instead of writing it;
    // staged edits reach disk only through the verification gate.
    val stagingInterceptor = PendingEditStagingInterceptor(pendingEditsStore)

    val webSearch = koin.getOrNull<WebSearchService>()
    val contextPackService = koin.getOrNull<ContextPackService>()
    val packToolExecutor = koin.getOrNull<PackToolExecutor>()
    val conversationRetriever: ConversationRetriever? = koin.getOrNull()
    // There is no MCP client in headless runs, and only the repo is trusted for writes.
    val toolRegistry = AgentToolRegistry(
        fileSystem = fileSystem,
        processRunner = processRunner,
        repository = dataRepository,
        editStagingInterceptor = stagingInterceptor,
        webService = webSearch,
        extraTrustedDirs = listOf(repoPath),
        packToolExecutor = packToolExecutor,
        conversationRetriever = conversationRetriever,
        contextPackService = contextPackService,
    )

    // Domain packs: activate the enabled packs and warn about packs that lack
    // a credential. Best-effort: a failure only skips pack activation.
    runCatching {
        val packRegistry = koin.getOrNull<PackRegistry>()
        val settings = koin.getOrNull<Settings>()
        val packEnv = koin.getOrNull<CredentialStorage>()
        if (packRegistry != null && settings != null) {
            val activated = activateEnabledPacks(packRegistry, settings, toolRegistry)
            if (activated.isNotEmpty()) println("[headless] domain packs active: ${activated.joinToString { it.id }}")
            if (packEnv != null) {
                val starved = enabledWithoutCredential(activated) { key ->
                    packEnv.get(key)?.isNotBlank() == true
                }
                if (starved.isNotEmpty()) println("[headless] WARNING: packs enabled but missing a credential, every call will fail: ${starved.joinToString()}")
            }
        }
    }.onFailure { println("[headless] pack activation skipped: ${it.message}") }

    // When a job grant is injected, approvals are decided against it. The
    // grant is read UNVERIFIED here; a malformed or expired grant still
    // installs the port, so every capability needing approval is denied.
    val jobGrantJwt = System.getenv(ENV_JOB_GRANT)?.takeIf { it.isNotBlank() }
    val jobGrant = JobGrant.parseUnverified(jobGrantJwt, System.currentTimeMillis())
    if (jobGrantJwt != null && jobGrant == null) {
        System.err.println(
            "[acme-ai-agent] $ENV_JOB_GRANT is set but did not parse " +
                "(malformed or expired) — this run will be denied every capability that needs approval.",
        )
    }
    // The port is built whenever the env var is set, even if parsing failed and the grant is null.
    val jobGrantPort = jobGrantJwt?.let { JobGrantApprovalPort(jobGrant) { System.currentTimeMillis() } }
    if (jobGrant != null) {
        println(
            "[headless] job grant ${jobGrant.tokenId}: business=${jobGrant.businessId.ifBlank { "-" }} " +
                "capabilities=${jobGrant.grants.joinToString { it.name }.ifEmpty { "none" }}",
        )
    }
    // No grant, or an unparseable one, runs as the local desktop principal.
    val headlessPrincipal: Principal = jobGrant?.toPrincipal(null) ?: Principal.localDesktop(ToolSurfaceId.HEADLESS)
    // Read jailing keys off the port, not off a parsed grant. A set but unparseable grant still
    // confines reads to the repo while the principal falls back to the local desktop one.
    // The loop scopes the registry to its active agent itself, so the context carries none.
    val headlessContext = ExecutionContext(
        surfaceId = ToolSurfaceId.HEADLESS,
        principal = headlessPrincipal,
        services = ExecutionServices(
            approval = jobGrantPort,
            audit = koin.getOrNull<ToolAuditSink>(),
            descriptors = if (jobGrantPort != null) descriptorsFor(toolRegistry) else emptyMap(),
            // Mutations always stay inside the repo; reads are confined
            // to it only when the run carries a job grant.
            extraTrustedDirs = listOf(repoPath),
            jailRoots = if (jobGrantPort == null) UNJAILED else listOf(repoPath),
            // A disabled headless surface denies every tool.
            agentExecutionEnabled = {
                koin.getOrNull<AgentExecutionSwitch>()?.isEnabled() ?: true
            },
        ),
    )
    val loop = AgentLoop(
        toolRegistry = buildToolRegistry(toolRegistry, headlessContext),
        maxToolCalls = config.maxToolCalls,
    ).apply { this.provider = provider; setSummarizer(koin.get()); hookRegistry = koin.getOrNull<HookRegistry>() }
    // Give the headless loop the verifier, routing its writes into the same
    // staging sink as the interceptor above.
    loop.setSelfVerifier(verifier, fileSystem) { p -> stagingInterceptor.readStaged(p) }
    // Plan-only runs (no --auto-approve) refuse every approval-gated tool;
    // read-only exploration still runs.
    if (!config.autoApprove) loop.planMode = true

    // Resolve the requested agent (if any) up front so its verification
    // recipe gates the run below.
    var headlessAgent: com.seldaro.ai.agent.AgentDefinition? = null
    // The agent is resolved before indexing, so an unknown id fails fast with exit 64.
    config.agent?.let { agentId ->
        val agentRegistry = koin.get<com.seldaro.ai.agent.AgentRegistry>()
        runBlocking { loadUserAgentsSafely(agentRegistry, fileSystem) }
        val def = agentRegistry.get(agentId)
        if (def == null) {
            System.err.println("[acme-ai-agent] Unknown agent '$agentId'. Known: ${agentRegistry.list().joinToString { it.id }}")
            return EXIT_BAD_USAGE
        }
        headlessAgent = def
        loop.activeAgent = def // applies its prompt policy + tool-scope overrides
    }

    // Index the --repo directory, bounded, before the run clock starts.
    // Best-effort: a failure leaves the search empty, never aborts the run.
    val nodeIndexer = runCatching { HeadlessRepoIndexer(dataRepository, koin.get<FileIndexer>()) }
        .onFailure { System.err.println("[acme-ai-agent] Indexer unavailable (continuing): ${it.message}") }
        .getOrNull()
    val indexOutcome = if (nodeIndexer == null) {
        NodeIndexOutcome.Skipped("the file indexer could not be resolved")
    } else {
        // Indexing runs before startedAt is taken, so its time is not charged against the run
        // timeout.
        runBlocking { indexRepoWithProgress(nodeIndexer, repoPath, config) }
    }
    println("[index] ${indexOutcome.summary}")

    // The UUID without dashes is 32 hex characters; 24 are kept, giving "agent_" plus 24 hex
    // characters.
    val runId = "agent_" + UUID.randomUUID().toString().replace("-", "").take(24)
    // Taken after indexing; the duration passed to finishRun excludes index time.
    val startedAt = System.currentTimeMillis()
    return runBlocking {
        runStore.recordStart(
            com.seldaro.ai.db.AgentRunRecord(
                id = runId, title = promptText.take(60).trim().ifEmpty { runId }, prompt = promptText,
                model = config.model, providerId = provider.identifier, status = "running", source = "compute",
                startedAt = startedAt, agentId = headlessAgent?.id, agentVersion = headlessAgent?.version,
            ),
        )
        // Answers the loop's approval requests for the whole run (approve with --auto-approve, else deny).
        val approvals = launch { PendingApprovalWatcher(loop, config).run() }
        // The wall-clock cap spans the first run and every repair attempt.
        val exitCode = withTimeoutOrNull(RUN_TIMEOUT_MS) {
            // The context pack grounds the prompt; the index state decides the notice before it.
            val pack = runCatching {
                contextPackService?.buildPack(promptText, PackScope.Project(repoPath), allowFullContents = false)
            }.getOrNull()
            val userText = HeadlessGroundingNotice.decorate(composeHeadlessPrompt(pack, repoPath, promptText), indexOutcome.state)
            // An errored run returns before the output block, so no artifacts are written; the
            // same holds on timeout.
            if (!loop.run(runId, userText, config.model)) {
                System.err.println("[acme-ai-agent] Agent run ended with an error.")
                return@withTimeoutOrNull EXIT_AGENT_ERROR
            }
            // Staged edits are applied only with --auto-approve, and only
            // what verifies is kept.
            val repair = if (config.autoApprove) {
                runRepairLoop(
                    pendingEdits = pendingEditsStore,
                    fileSystem = fileSystem,
                    verifier = verifier,
                    agentDef = headlessAgent,
                    maxRepairAttempts = config.maxRepairAttempts,
                ) { repairPrompt ->
                    loop.run(runId, repairPrompt, config.model)
                }
            } else {
                null
            }

            // A mkdirs failure is not checked; each write then fails and is only logged.
            val outputDir = File(config.outputDir).apply { mkdirs() }
            writeArtifact(outputDir, "transcript.json", transcriptJson(loop.messages.value))
            writeArtifact(outputDir, "patch.diff", patchDiff(repair?.finalEdits ?: pendingEditsStore.edits.value))
            writeArtifact(outputDir, "verification.json", verificationJson(repair?.verifications ?: emptyList()))
            writeArtifact(outputDir, "repair.json", repairJson(repair))
            if (repair?.verificationFailed == true) EXIT_VERIFICATION_FAILED else EXIT_OK
        }
        approvals.cancel()
        // A timeout is recorded in the run store as an agent error.
        runStore.recordCompletion(
            id = runId,
            status = if (exitCode == EXIT_OK) "completed" else "failed",
            completedAt = System.currentTimeMillis(),
            editCount = pendingEditsStore.edits.value.count { it.status == PendingEdit.Status.Applied }.toLong(),
            transcriptJson = transcriptJson(loop.messages.value),
        )
        exitCode ?: run {
            System.err.println("[acme-ai-agent] Run exceeded ${RUN_TIMEOUT_MS / 60_000} minutes.")
            EXIT_AGENT_ERROR
        }
    }
}

/**
 * Write failures are logged and never change the exit code.
 */
private fun writeArtifact(dir: File, name: String, content: String) {
    try {
        File(dir, name).writeText(content)
    } catch (e: Exception) {
        System.err.println("[acme-ai-agent] Failed to write $name: ${e.message}")
    }
}

/**
 * Defaults are encoded so absent optional fields still appear; output is not pretty-printed.
 */
private val jsonCompact = Json { encodeDefaults = true }

private fun transcriptJson(messages: List<AgentMessage>): String {
    val arr = buildJsonArray {
        for (m in messages) {
            addJsonObject {
                put("role", m.role.name.lowercase())
                put("content", m.content)
                m.toolName?.let { put("tool", it) }
                if (m.toolCalls.isNotEmpty()) {
                    putJsonArray("toolCalls") {
                        for (tc in m.toolCalls) {
                            addJsonObject {
                                put("name", tc.name)
                                putJsonObject("arguments") { tc.arguments.forEach { (k, v) -> put(k, v) } }
                                put("status", tc.status.name)
                                tc.result?.let { put("result", it) }
                            }
                        }
                    }
                }
            }
        }
    }
    return jsonCompact.encodeToString(JsonArray.serializer(), arr)
}

/** Unified diff of the given edits — one section per changed file. */
private fun patchDiff(edits: List<PendingEdit>): String = buildString {
    for (pe in edits) {
        val section = unifiedDiff(pe.filePath, pe.originalContent, pe.newContent)
        if (section.isNotBlank()) append(section)
    }
}

/**
 * One file's unified-diff section: `--- a/`/`+++ b/` headers plus context-free
 * `@@` hunks. A missing [original] is diffed as an empty file; an unchanged
 * file yields an empty string.
 */
private fun unifiedDiff(path: String, original: String?, updated: String): String {
    // A new file diffs against empty text, so all of its lines appear as inserts.
    val originalText = original ?: ""
    val ops = diffLines(originalText, updated)
    if (ops.all { it is DiffOp.Equal }) return ""
    val sb = StringBuilder()
    sb.appendLine("--- a/$path")
    sb.appendLine("+++ b/$path")
    var i = 0
    var oldLine = 1
    var newLine = 1
    while (i < ops.size) {
        // Equal ops only advance both line counters; hunks carry no context lines.
        if (ops[i] is DiffOp.Equal) { oldLine++; newLine++; i++; continue }
        val del = mutableListOf<String>(); val ins = mutableListOf<String>()
        val hunkOld = oldLine; val hunkNew = newLine
        // A maximal run of non-Equal ops becomes one hunk.
        while (i < ops.size && ops[i] !is DiffOp.Equal) {
            when (val op = ops[i]) {
                is DiffOp.Delete -> { del.add(op.text); oldLine++ }
                is DiffOp.Insert -> { ins.add(op.text); newLine++ }
                is DiffOp.Equal -> {}
            }
            i++
        }
        // An empty range starts one line before the change.
        val os = if (del.isEmpty()) hunkOld - 1 else hunkOld
        val ns = if (ins.isEmpty()) hunkNew - 1 else hunkNew
        sb.appendLine("@@ -$os,${del.size} +$ns,${ins.size} @@")
        del.forEach { sb.appendLine("-$it") }
        ins.forEach { sb.appendLine("+$it") }
    }
    return sb.toString()
}

private fun verificationJson(results: List<VerifyResult>): String {
    val arr = buildJsonArray {
        for (r in results) {
            addJsonObject {
                put("file", r.filePath)
                // A null language is written as JSON null.
                put("language", r.language?.name)
                put(
                    "outcome",
                    when (r.outcome) {
                        is VerifyOutcome.Ok -> "ok"
                        is VerifyOutcome.Failed -> "failed"
                        is VerifyOutcome.Skipped -> "skipped"
                    },
                )
                // Failure detail is capped at 4000 characters; Ok results carry no detail.
                when (val o = r.outcome) {
                    is VerifyOutcome.Failed -> put("detail", o.errorText.take(4000))
                    is VerifyOutcome.Skipped -> put("detail", o.reason)
                    is VerifyOutcome.Ok -> {}
                }
                put("durationMs", r.durationMs)
            }
        }
    }
    return jsonCompact.encodeToString(JsonArray.serializer(), arr)
}

/** Per-attempt repair log: applied count, rollback, and per-file outcomes. */
private fun repairJson(summary: com.seldaro.ai.agent.RepairSummary?): String {
    val arr = buildJsonArray {
        summary?.attemptLog?.forEach { rec ->
            addJsonObject {
                put("attempt", rec.attempt)
                put("applied_count", rec.appliedCount)
                put("rolled_back", rec.rolledBack)
                putJsonArray("outcomes") {
                    rec.verifications.forEach { r ->
                        addJsonObject {
                            put("file", r.filePath)
                            put("language", r.language?.name)
                            put(
                                "outcome",
                                when (r.outcome) {
                                    is VerifyOutcome.Ok -> "ok"
                                    is VerifyOutcome.Failed -> "failed"
                                    is VerifyOutcome.Skipped -> "skipped"
                                },
                            )
                            (r.outcome as? VerifyOutcome.Failed)?.let { put("detail", it.errorText.take(2000)) }
                        }
                    }
                }
            }
        }
    }
    return jsonCompact.encodeToString(JsonArray.serializer(), arr)
}

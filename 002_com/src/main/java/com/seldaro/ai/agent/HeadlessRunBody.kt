package com.seldaro.ai.agent

import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.NodeIndexOutcome
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.FileSystem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.core.Koin

/**
 * Body of the headless run: records the run start, sends the grounded prompt,
 * runs the self-repair loop, writes the artifacts, finalizes the run record,
 * prints the JSON summary and returns the exit code.
 */
internal suspend fun CoroutineScope.runHeadlessBody(
    runStore: AgentRunStore,
    runId: String,
    promptText: String,
    config: HeadlessConfig,
    provider: AIProvider,
    startedAtMs: Long,
    agentDef: AgentDefinition?,
    repoPath: String,
    indexOutcome: NodeIndexOutcome,
    loop: AgentLoop,
    grantPort: JobGrantApprovalPort?,
    pendingEdits: PendingEditsStore,
    fileSystem: FileSystem,
    verifier: SelfVerifier,
    toolRegistry: AgentToolRegistry,
    koin: Koin,
    repository: AppDataRepository,
): Int {
    runStore.recordStart(
        AgentRunRecord(
            id              = runId,
            title           = promptText.take(60).trim().ifEmpty { runId },
            prompt          = promptText,
            model           = config.model,
            provider        = provider.identifier,
            status          = "running",
            permissionMode  = "compute",
            startedAt       = startedAtMs,
            agentDefinitionId      = agentDef?.id,
            agentDefinitionVersion = agentDef?.version,
        )
    )

    // This is a separate scope, not the receiver scope. SupervisorJob keeps one failing watcher
    // from cancelling the others. The scope is cancelled only after the artifacts and run record
    // are written.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    scope.launch { watchLoopOutput(loop, config) }
    var printedLines = 0
    scope.launch {
        loop.workingOutputLog.collect { line -> if (line.isNotEmpty()) printedLines++ }
    }

    // Prepend the Project Context Pack when a ContextPackService is registered in
    // the DI root. A missing service or a failed build is skipped, never fatal.
    val pack = runCatching {
        koin.scopeRegistry.rootScope.getOrNull<ContextPackService>()
            ?.buildPack(promptText, PackScope.Project(repoPath), allowFullContents = false)
    }.getOrNull()
    val groundedPrompt = composeHeadlessPrompt(pack, repoPath, promptText)
    // The banner is printed only when the composed prompt carries this separator. When no pack was
    // built, the reported length is 0.
    if (groundedPrompt.contains("\n\n---\n\nWorking directory:")) {
        println("[grounding] Context Pack injected (${pack?.length ?: 0} chars)")
    }

    // Grounding-notice decision: the index outcome when indexing ran; otherwise
    // derived from the stored-index table alone.
    val indexState = if (indexOutcome !is NodeIndexOutcome.Skipped) {
        indexOutcome.state
    } else {
        // If fetching the directories fails, the repo counts as not indexed, so the state becomes
        // NONE rather than aborting the run.
        val indexed = runCatching {
            HeadlessGroundingNotice.isRepoIndexed(repoPath, repository.fetchAllDirectories().map { it.path })
        }.getOrDefault(false)
        if (indexed) HeadlessGroundingNotice.IndexState.LEXICAL_ONLY else HeadlessGroundingNotice.IndexState.NONE
    }
    HeadlessGroundingNotice.forState(indexState)?.let { println("[grounding] index state ${indexState.name.lowercase()} — grounding notice prepended") }
    val fullPrompt = HeadlessGroundingNotice.decorate(groundedPrompt, indexState)

    loop.sendMessage(fullPrompt, config.model, scope)

    // 3_600_000 ms is 60 minutes. withTimeoutOrNull returns null only on timeout, so any non-null
    // result means the loop finished in time.
    val completed = withTimeoutOrNull(3_600_000L) { loop.awaitFinished() } != null
    if (!completed) {
        System.err.println("[examplecorp-ai-agent] Run timed out after 60 minutes — cancelling.")
        loop.cancel()
    }
    val agentError = loop.error.value
    // A refusal is an agent-level failure just like a thrown error, so the run
    // must not count as green.
    val refusal = loop.lastRefusal.value
    var agentFailed = !completed || agentError != null || refusal != null
    if (refusal != null) {
        System.err.println("[examplecorp-ai-agent] Provider refused (${refusal.finishReason}): ${refusal.label}")
    }
    if (agentError != null) {
        System.err.println("[examplecorp-ai-agent] Agent error: $agentError")
    }

    // The repair rounds share the run's single wall-clock budget, measured from
    // `startedAtMs`.
    val runDeadline = startedAtMs + 3_600_000L

    var repairSummary: RepairSummary? = null
    // Skip the whole repair loop when the run already failed for capability
    // reasons: re-running cannot widen the grant.
    val policyFatal = grantPort?.hasFatalDenial == true
    if (policyFatal) {
        agentFailed = true
        val denied = grantPort?.deniedCapabilities
            ?.joinToString { it.name } ?: "the required capabilities"
        System.err.println(
            "[examplecorp-ai-agent] Run refused: this job grant does not carry $denied. " +
                "Skipping self-repair — widen the trigger's grant instead of retrying."
        )
    }
    // Self-repair runs only in auto-approve mode and only when the run has not already failed,
    // including by timeout, refusal, error or policy denial.
    if (config.autoApprove && !agentFailed) {
        repairSummary = runRepairLoop(
            pendingEdits       = pendingEdits,
            fileSystem         = fileSystem,
            verifier           = verifier,
            agentDefinition    = agentDef,
            budget             = config.maxRepairAttempts,
            refusalNote        = { loop.lastRefusal.value?.let { "${it.finishReason}: ${it.label}" } },
            runInsightsEdit    = { summarizeRepair(loop, config, scope, runDeadline) },
        )
    }
    // When no repair ran, the defaults are no verifications, zero applied edits and no
    // verification failure.
    val verifications = repairSummary?.verifications ?: emptyList()
    val editsApplied = repairSummary?.appliedCount ?: 0
    val verificationFailed = repairSummary?.verificationFailed == true
    // A failure during a repair round fails the run.
    if (repairSummary?.agentFailedDuringRepair == true) agentFailed = true

    // ── Artifacts ────────────────────────────────────────────────────────────
    val outDir = File(config.outputDir)
    // A failed mkdirs is only logged. The artifact writes below are still attempted.
    if (!outDir.isDirectory && !outDir.mkdirs()) {
        System.err.println("[examplecorp-ai-agent] Could not create --output-dir: ${outDir.absolutePath}")
    }
    val messages = loop.messages.value
    val transcriptJson = transcriptJson(messages)
    writeArtifact(outDir, "transcript.json", transcriptJson)
    // On a repair run the patch is the summary's final edit set rather than a
    // fresh pendingEdits.edits read.
    writeArtifact(outDir, "patch.diff", patchDiff(repairSummary?.finalEdits ?: pendingEdits.edits.value))
    writeArtifact(outDir, "verification.json", verificationJson(verifications))
    writeArtifact(outDir, "repair.json", repairJson(repairSummary))

    // ── Run record finalization ──────────────────────────────────────────────
    val finalStatus = if (agentFailed) "failed" else "completed"
    val inputTokens = TokenEstimator.estimate(fullPrompt, config.model)
    val assistantText = messages.filter { it.role == MessageRole.ASSISTANT }
        .joinToString("\n") { it.content }
    val outputTokens = TokenEstimator.estimate(assistantText, config.model)
    // The estimated dollar cost is stored as millionths of a dollar. For example, 0.0123 becomes
    // 12300. A model with no cost entry records 0.
    val costMicros = ModelRegistry.estimateCost(config.model, inputTokens.toInt(), outputTokens.toInt())
        ?.let { (it * 1_000_000).toLong() } ?: 0L
    runStore.recordCompletion(
        id               = runId,
        status           = finalStatus,
        completedAt      = System.currentTimeMillis(),
        inputTokens      = inputTokens,
        outputTokens     = outputTokens,
        estimatedCostUsd = costMicros,
        filesModified    = editsApplied.toLong(),
        logs             = transcriptJson,
    )

    scope.cancel()
    // An agent failure outranks a verification failure. A run that both errored and failed
    // verification exits 3, not 2.
    val exitCode = when {
        agentFailed -> 3
        verificationFailed -> 2
        else -> 0
    }
    // A model without structured tool calling may describe its tool use as text
    // instead of making calls, so the run finishes having read and edited nothing.
    // Warn and record it in the summary.
    val toolCallCount = messages.sumOf { it.toolCalls.size }
    val degradedTool = ToolCallDegradationDetector.diagnose(
        structuredToolCallCount = toolCallCount,
        assistantText = assistantText,
        toolNames = toolRegistry.toolDefinitions().map { it.name }.toSet(),
    )
    if (degradedTool != null) {
        System.err.println(
            "[examplecorp-ai-agent] WARNING: model '${config.model}' made no tool calls but its reply " +
            "describes tool '$degradedTool' as text — it likely does not support structured tool " +
            "calling. Use a tool-capable model for agent tasks (keep the local model for chat)."
        )
    }
    // Compact single-line JSON summary on stdout.
    println(
        jsonCompact.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                put("run_id", runId)
                put("status", finalStatus)
                put("exit_code", exitCode)
                put("mode", if (config.autoApprove) "auto-approve" else "plan-only")
                // edits_staged is read from pendingEdits at print time, while edits_applied comes
                // from the repair summary. The two can differ.
                put("edits_staged", pendingEdits.edits.value.size)
                put("edits_applied", editsApplied)
                // "none" means the verifications list is empty, as in plan-only mode or when
                // repair was skipped.
                put("verification", if (verifications.isEmpty()) "none" else if (verificationFailed) "failed" else "passed")
                // Repair turns used and whether the loop ended with verification green.
                put("repair_attempts", repairSummary?.repairTurns ?: 0)
                // A run that verified green without any repair turn is not reported as repaired.
                put("repaired", repairSummary != null && repairSummary.repairTurns > 0 && !repairSummary.verificationFailed)
                put("max_repair_attempts", config.maxRepairAttempts)
                put("output_dir", outDir.absolutePath)
                // Tool-calling degradation flags; leaked_tool_call names the tool
                // described as text.
                put("tool_calls", toolCallCount)
                put("tool_capability_warning", degradedTool != null)
                // The key is present only when degradation was detected, so consumers must treat
                // it as optional.
                if (degradedTool != null) put("leaked_tool_call", degradedTool)
            }
        )
    )
    return exitCode
}

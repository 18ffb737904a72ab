package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne

class AppDataRepositoryImpl : AppDataRepository {

    // ── Agent runs & model calls ─────────────────────────────────────
    override suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate> =
        getQ().listAgentRunIdsBeyond(keep.coerceAtLeast(0L)).awaitAsList().map {
            AgentRunPruneCandidate(it.id, it.transcriptPath)
        }

    override suspend fun deleteAgentRunsByIds(ids: List<String>) {
        // An empty id list skips the query, since it would delete nothing.
        if (ids.isEmpty()) return
        getQ().deleteAgentRunsByIds(ids)
    }

    private fun Agent_runs.toRecord() = AgentRunRecord(
        id, title, prompt, model, providerId, status, source,
        startedAt, completedAt, inputTokens, outputTokens, costMicros,
        transcriptJson, transcriptPath, editCount, agentId, agentVersion,
    )

    override suspend fun insertModelCall(call: ModelCallRecord) {
        getQ().insertModelCall(
            call.createdAt, call.source, call.providerId, call.modelId,
            call.inputTokens, call.outputTokens, if (call.isLocal) 1L else 0L,
        )
    }

    override suspend fun modelCallsSince(since: Long): List<ModelCallRecord> =
        getQ().modelCallsSince(since).awaitAsList().map {
            ModelCallRecord(
                it.createdAt, it.source, it.providerId, it.modelId,
                it.inputTokens, it.outputTokens, it.isLocal == 1L,
            )
        }

    override suspend fun modelCallStatsSince(since: Long): ModelCallStats =
        getQ().modelCallStatsSince(since).awaitAsOne().let {
            // SUM over no matching rows yields null, so each aggregate falls back to 0. totalCalls
            // is a count, which is 0 rather than null on no rows.
            ModelCallStats(it.totalCalls, it.localCalls ?: 0L, it.totalInputTokens ?: 0L, it.totalOutputTokens ?: 0L)
        }

    override suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup> =
        getQ().modelCallsByModelSince(since).awaitAsList().map {
            ModelCallGroup(it.modelId, it.providerId, it.isLocal == 1L, it.calls, it.inputTokens, it.outputTokens)
        }

    override suspend fun countModelCalls(): Long = getQ().countModelCalls().awaitAsOne()

    // ── Tool calls ───────────────────────────────────────────────────
    override suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Boolean, tokenEstimate: Long) {
        getQ().insertToolCall(createdAt, toolName, durationMs, if (success) 1L else 0L, tokenEstimate)
    }

    override suspend fun toolCallStatsSince(since: Long): ToolCallStats =
        getQ().toolCallStatsSince(since).awaitAsOne().let {
            ToolCallStats(
                it.totalCalls,
                it.successCalls ?: 0L,
                it.totalDurationMs ?: 0L,
                it.totalTokenEstimate ?: 0L,
                it.firstCallAt ?: 0L,
            )
        }

}

package com.seldaro.ai.server

import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Local HTTP API that exposes the in-app agent to external tools, answering with JSON.
 */
class LocalApiServer(
    private val agentRunStore: AgentRunStore?,
    private val json: Json,
) {
    /**
     * Records [run]'s completion with [status], its transcript and token/cost totals. Guarded by
     * [AgentRun.persistedTerminal] so it persists at most once.
     */
    private suspend fun persistRunCompletion(run: AgentRun, status: String) {
        // The flag is claimed before anything else, so concurrent or repeated calls persist at
        // most once. It stays set even when there is no store or the write fails, so nothing is
        // retried.
        if (!run.persistedTerminal.compareAndSet(false, true)) return
        val store = agentRunStore ?: return
        try {
            val messages = run.loop.messages.value
            // Input tokens cover only the prompt, not tool results fed back to the model.
            val inputTokens = TokenEstimator.estimate(run.prompt, run.model)
            val outputTokens = TokenEstimator.estimate(
                messages
                    .filter { it.role == MessageRole.ASSISTANT }
                    .joinToString("\n") { it.content },
                run.model,
            )
            // Dollars become integer micro-dollars, truncated: 0.0123 gives 12300. A null estimate
            // is stored as 0.
            val cost = ModelRegistry.estimateCost(run.model, inputTokens.toInt(), outputTokens.toInt())
                ?.let { (it * 1_000_000).toLong() } ?: 0L
            // This counts each write_file/edit_file tool message, so repeated edits to one file
            // count more than once.
            val edits = messages.count {
                it.role == MessageRole.TOOL &&
                    (it.toolName == "write_file" || it.toolName == "edit_file")
            }.toLong()
            store.recordCompletion(
                id = run.id,
                status = status,
                completedAtMs = System.currentTimeMillis(),
                inputTokens = inputTokens,
                outputTokens = outputTokens,
                costMicroDollars = cost,
                editedFiles = edits,
                transcriptJson = transcriptJson(messages),
            )
        } catch (e: Exception) {
            // Best-effort: a failed write is ignored.
        }
    }

    private fun transcriptJson(messages: List<AgentMessage>): String = json.encodeToString(
        JsonArray.serializer(),
        buildJsonArray {
            messages.forEach { m ->
                addJsonObject {
                    put("role", m.role.name)
                    put("content", m.content)
                    put("toolName", m.toolName)
                }
            }
        },
    )

    /** Summary record of this run in its starting, `running` state. */
    private fun AgentRun.toStartRecord(): AgentRunRecord = AgentRunRecord(
        id = id,
        title = prompt.take(60).trim().ifEmpty { id },
        prompt = prompt,
        model = model,
        providerId = providerId,
        status = "running",
        source = source,
        startedAt = startedAtMs,
        agentId = agentId,
        agentVersion = agentVersion,
    )

    /** Live summary of the run: the [persisted] record once processing has finished, else one built from the in-memory run. */
    private fun AgentRun.toLiveRecord(persisted: AgentRunRecord?): AgentRunRecord {
        // A run whose scope is no longer active counts as finished, even if isProcessing still
        // reads true.
        val stillProcessing = scope.isActiveSafe() && loop.isProcessing.value
        // Once processing has finished, the stored record is the source of truth.
        if (!stillProcessing && persisted != null) return persisted
        val base = toStartRecord()
        val status = when {
            stillProcessing -> "running"
            else -> persisted?.status ?: "completed"
        }
        return base.copy(status = status, completedAt = persisted?.completedAt)
    }

    /**
     * Render a single-file unified diff from [original] → [updated]. Returns `""` when identical.
     * Each run of changed lines becomes one hunk, without context lines.
     */
    private fun unifiedDiff(path: String, original: String?, updated: String): String {
        // A null original is diffed as an empty file, so a new file shows as all additions.
        val ops = com.seldaro.ai.util.diffLines(original ?: "", updated)
        val changes = ops.filter { it !is com.seldaro.ai.util.DiffOp.Equal }
        if (changes.isEmpty()) return ""
        return buildString {
            appendLine("--- a/$path")
            appendLine("+++ b/$path")
            // Group the op stream into hunks separated by runs of Equal lines.
            var oldLine = 1
            var newLine = 1
            var i = 0
            while (i < ops.size) {
                // Equal lines advance both counters, which keeps the next hunk's start lines in
                // step with both files.
                if (ops[i] is com.seldaro.ai.util.DiffOp.Equal) { oldLine++; newLine++; i++; continue }
                val removed = mutableListOf<String>()
                val added = mutableListOf<String>()
                val hunkOldStart = oldLine
                val hunkNewStart = newLine
                while (i < ops.size && ops[i] !is com.seldaro.ai.util.DiffOp.Equal) {
                    when (val op = ops[i]) {
                        is com.seldaro.ai.util.DiffOp.Delete -> { removed += op.text; oldLine++ }
                        is com.seldaro.ai.util.DiffOp.Insert -> { added += op.text; newLine++ }
                        is com.seldaro.ai.util.DiffOp.Equal -> Unit
                    }
                    i++
                }
                // A side with no lines reports the line before the change, with a count of 0.
                // Three Equal lines then two inserts give "@@ -3,0 +4,2 @@".
                appendLine("@@ -${if (removed.isEmpty()) hunkOldStart - 1 else hunkOldStart},${removed.size} +${if (added.isEmpty()) hunkNewStart - 1 else hunkNewStart},${added.size} @@")
                removed.forEach { appendLine("-$it") }
                added.forEach { appendLine("+$it") }
            }
        }
    }

    private suspend fun ApplicationCall.respondError(
        status: HttpStatusCode,
        message: String,
        requestId: String,
    ) {
        // The status is set first because respond here is given only the JSON body.
        response.status(status)
        respond(
            buildJsonObject {
                put("id", requestId)
                putJsonObject("error") {
                    put("code", status.value)
                    put("message", message)
                }
            },
        )
    }
}

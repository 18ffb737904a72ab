package com.seldaro.ai.ai

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ModelCallRecord
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock

/** Persists per-model call telemetry for the AI query surfaces.
 *
 *  The [record] function is best-effort: a write failure is logged and swallowed; it
 *  never propagates as an exception into the calling query path. */
class UsageRecorder(
    private val repository: AppDataRepository,
) {

    companion object {
        private const val TAG = "UsageRecorder"

        /** Provider ids treated as on-device / local. All other ids are cloud providers. */
        val LOCAL_PROVIDER_IDS: Set<String> = setOf(
            "seldaro-local",
            "ollama",
            "local-ml",
        )

        /**
         * Exact, case-sensitive match: "Ollama" or "ollama " counts as cloud. Callers can still
         * override this through the isLocal argument.
         */
        fun isLocalProvider(providerId: String): Boolean = providerId in LOCAL_PROVIDER_IDS
    }

    /**
     * Record one settled query's token usage against [providerId] / [modelId].
     * Calls where neither count is positive are skipped.
     *
     * @param source     Which query surface produced the call.
     * @param providerId Provider that served the call.
     * @param modelId    Model id within that provider.
     * @param inputTokens  Prompt / input token count.
     * @param outputTokens Completion / output token count.
     * @param isLocal    `true` when this call was on-device. Defaults to [isLocalProvider].
     * @param createdAt  Epoch ms of the settled call; defaults to `now`.
     */
    suspend fun record(
        source: UsageSource,
        providerId: String,
        modelId: String,
        inputTokens: Long,
        outputTokens: Long,
        isLocal: Boolean = isLocalProvider(providerId),
        createdAt: Long = Clock.System.now().toEpochMilliseconds(),
    ) {
        // No usage to record when neither count is positive.
        if (inputTokens <= 0L && outputTokens <= 0L) return
        // Past the guard at least one count is positive, so a negative other count is clamped to 0
        // below. For example, input 120 and output -5 store 120 and 0.
        try {
            repository.insertModelCall(
                ModelCallRecord(
                    createdAt    = createdAt,
                    source       = source.wire,
                    providerId   = providerId,
                    modelId      = modelId,
                    inputTokens  = inputTokens.coerceAtLeast(0L),
                    outputTokens = outputTokens.coerceAtLeast(0L),
                    isLocal      = isLocal,
                )
            )
        } catch (t: Throwable) {
            // Logging-only fallback: telemetry must never crash the query path.
            Logger.w(TAG, "record($source/$modelId) failed: ${t.message}")
        }
    }
}

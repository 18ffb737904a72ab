/*
 * Represents each line of a trainer's event stream as one TrainerEvent variant that keeps the
 * decoded JSON envelope in raw. Envelope fields shared by all events, such as seq, job, attempt
 * and truncated, are not stored; they are looked up in raw on every access. Typed variants carry
 * event-specific values as nullable properties. Unknown keeps an unrecognised type together with
 * its envelope, and Malformed stands for a line that could not be parsed, reporting an empty
 * envelope and an empty type. Sample and Done can turn themselves into a JobSample and a
 * JobSignal.Done.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * One parsed wire event. Every variant except [Malformed] carries the decoded [raw] envelope,
 * so fields without a dedicated property stay reachable.
 */
sealed class TrainerEvent {
    /**
     * Every variant but Malformed receives its envelope at construction, and the getters below
     * read from it on each call rather than caching, so repeated access repeats the lookup.
     */
    abstract val raw: JsonObject
    /** Event name (`"step"`, `"done"`, …) from the envelope's `type`; empty when absent. */
    open val type: String get() = raw.str("type").orEmpty()

    /**
     * For Malformed these getters read from a shared empty object, because that variant has no
     * envelope.
     */
    val seq: Long? get() = raw.long("seq")
    val rseq: Long? get() = raw.long("rseq")
    val src: String? get() = raw.str("src")
    val ts: String? get() = raw.str("ts")
    val job: String? get() = raw.str("job")
    val attempt: Int? get() = raw.int("attempt")
    /** True when the envelope's `truncated` flag is set. */
    val truncated: Boolean get() = raw.bool("truncated") == true

    // ---- startup / liveness -----------------------------------------
    data class Queued(
        override val raw: JsonObject,
        val position: Int?,
        val reason: String?,
    ) : TrainerEvent()

    data class State(
        override val raw: JsonObject,
        val from: JobState?,
        val to: JobState?,
        val phase: String?,
        val reason: String?,
        val actor: String?,
    ) : TrainerEvent()

    data class Hello(
        override val raw: JsonObject,
        val trainerVersion: String?,
        val protocol: Int?,
        val pid: Long?,
        val python: String?,
        val engine: String?,
        val backend: String?,
        val deviceKind: String?,
        val deviceName: String?,
        val resumeFrom: String?,
        val resumeFidelity: ResumeFidelity?,
        val gpuLeaseScope: String?,
        val gpuLeaseShared: Boolean?,
        val gpuLeaseWaitedSeconds: Double?,
    ) : TrainerEvent()

    /**
     * Unlike the other payload fields, warnings is a non-null list, so an event that has no
     * warnings must carry an empty list rather than null.
     */
    data class Validated(
        override val raw: JsonObject,
        val specHash: String?,
        val resolvedHash: String?,
        val warnings: List<SpecIssue>,
    ) : TrainerEvent()

    data class Phase(
        override val raw: JsonObject,
        val name: String?,
        val status: String?,
        val detail: String?,
    ) : TrainerEvent()

    data class Heartbeat(
        override val raw: JsonObject,
        val phase: String?,
        val rssBytes: Long?,
        val memAvailableBytes: Long?,
    ) : TrainerEvent()

    /**
     * done and total are separately nullable, so a fraction can only be derived when both are
     * present and total is non-zero; for example, done 250 and total 1000 give 0.25.
     */
    data class Progress(
        override val raw: JsonObject,
        val what: String?,
        val done: Long?,
        val total: Long?,
        val unit: String?,
    ) : TrainerEvent()

    // ---- metrics ----------------------------------------------------
    data class DatasetStats(
        override val raw: JsonObject,
        val rowsTrain: Long?,
        val rowsEval: Long?,
        val format: String?,
        val tokensP50: Long?,
        val tokensP95: Long?,
        val tokensMax: Long?,
        val truncatedRows: Long?,
        val droppedOverlength: Long?,
        val duplicatesRemoved: Long?,
        val leakage: Long?,
    ) : TrainerEvent()

    /**
     * Every metric is nullable, so consumers must handle steps that omit loss, lr or etaSeconds
     * instead of assuming a full record.
     */
    data class Step(
        override val raw: JsonObject,
        val step: Long?,
        val maxSteps: Long?,
        val epoch: Double?,
        val loss: Double?,
        val lr: Double?,
        val gradNorm: Double?,
        val tokensSeen: Long?,
        val tokPerSec: Double?,
        val peakMemBytes: Long?,
        val etaSeconds: Long?,
    ) : TrainerEvent()

    data class Eval(
        override val raw: JsonObject,
        val step: Long?,
        val evalLoss: Double?,
        val perplexity: Double?,
        val kind: String?,
    ) : TrainerEvent()

    // ---- checkpoint / sample / artifact / verify --------------------
    data class Checkpoint(
        override val raw: JsonObject,
        val step: Long?,
        val path: String?,
        val fidelity: ResumeFidelity?,
        val bytes: Long?,
        val seconds: Double?,
    ) : TrainerEvent()

    data class Sample(
        override val raw: JsonObject,
        val promptId: String?,
        val variant: String?,
        val text: String?,
        val tokens: Long?,
    ) : TrainerEvent() {
        // Returns null when promptId is missing, because the id is the one value a JobSample
        // cannot do without; a missing variant or text becomes an empty string, and tokens passes
        // through, null or not. For example, promptId "p1", variant null and text "hi" give
        // JobSample("p1", "", "hi", tokens).
        fun toJobSample(): JobSample? {
            val id = promptId ?: return null
            return JobSample(id, variant.orEmpty(), text.orEmpty(), tokens)
        }
    }

    /**
     * meta stays an undecoded JsonObject, so any structure inside it has to be read by the
     * consumer.
     */
    data class Artifact(
        override val raw: JsonObject,
        val kind: String?,
        val variant: String?,
        val path: String?,
        val sha256: String?,
        val bytes: Long?,
        val meta: JsonObject?,
    ) : TrainerEvent()

    data class Verify(
        override val raw: JsonObject,
        val artifact: String?,
        val check: String?,
        val passed: Boolean?,
        val basis: String?,
        val metric: Double?,
        val threshold: Double?,
        val detail: String?,
    ) : TrainerEvent()

    // ---- diagnostics ------------------------------------------------
    data class Warning(
        override val raw: JsonObject,
        val code: String?,
        val message: String?,
        val hint: String?,
    ) : TrainerEvent()

    data class Log(
        override val raw: JsonObject,
        val level: String?,
        val message: String?,
    ) : TrainerEvent()

    data class StopAck(
        override val raw: JsonObject,
        val mode: StopMode?,
        val reason: StopReason?,
        val willCheckpoint: Boolean?,
    ) : TrainerEvent()

    data class SleepInhibit(override val raw: JsonObject, val method: String?) : TrainerEvent()

    data class HostSuspended(override val raw: JsonObject, val seconds: Double?) : TrainerEvent()

    // ---- terminals --------------------------------------------------
    data class Error(
        override val raw: JsonObject,
        val code: String?,
        val message: String?,
        val retryable: Boolean?,
        val resumable: Boolean?,
        val hint: String?,
        val detail: JsonElement?,
        val logTail: String?,
    ) : TrainerEvent()

    data class Done(
        override val raw: JsonObject,
        val status: DoneStatus?,
        val code: String?,
        val summary: JsonObject?,
    ) : TrainerEvent() {
        // Yields a signal only when status was recognised; a done event without a usable status
        // returns null. message has no property of its own on this class, so it is read straight
        // from raw, and code may pass through as null.
        fun toSignal(): JobSignal.Done? =
            status?.let { JobSignal.Done(it, code, raw.str("message")) }
    }

    // ---- registration / lifecycle -----------------------------------
    data class Registered(
        override val raw: JsonObject,
        val modelId: String?,
        val kind: String?,
        val verification: String?,
        val path: String?,
    ) : TrainerEvent()

    data class Interrupted(
        override val raw: JsonObject,
        val reason: String?,
        val checkpoint: String?,
        val willAutoResume: Boolean?,
    ) : TrainerEvent()

    data class End(
        override val raw: JsonObject,
        val state: JobState?,
        val failure: JobFailure?,
        val resumable: Boolean?,
        val willAutoResume: Boolean?,
        val parkedReason: String?,
    ) : TrainerEvent()

    data class Reopened(
        override val raw: JsonObject,
        val from: JobState?,
        val action: ResumeAction?,
    ) : TrainerEvent()

    // ---- protocol resilience ----------------------------------------
    /** Fallback for event types without a dedicated variant. */
    data class Unknown(override val type: String, override val raw: JsonObject) : TrainerEvent()

    /** A line that could not be parsed into an event envelope. */
    data class Malformed(val line: String, val reason: String) : TrainerEvent() {
        /**
         * Malformed has no envelope, so raw returns one shared empty object instead of building a
         * new one for each call.
         */
        override val raw: JsonObject get() = EMPTY
        /**
         * Overrides the base getter so the type is fixed as empty rather than looked up in EMPTY,
         * which matches the base getter's fallback when an envelope lacks a type.
         */
        override val type: String get() = ""
        /**
         * Private to Malformed and created once, so every Malformed instance shares this single
         * empty object.
         */
        private companion object { val EMPTY: JsonObject = JsonObject(emptyMap()) }
    }

    /**
     * MAX_LINE_BYTES works out to 65,536 (64 × 1024) and is counted in bytes, not characters, so a
     * line of multibyte text reaches it with fewer characters than that.
     */
    companion object {
        /** Wire protocol version. */
        const val PROTOCOL_VERSION: Int = 1

        /** Maximum size of one event line, in bytes. */
        const val MAX_LINE_BYTES: Int = 64 * 1024
    }
}

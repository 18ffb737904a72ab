package com.seldaro.ai.training

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Canonical events for the training console.
 *
 * An event is a JSON object: 7 head envelope fields
 * `{v, seq, src, ts, job, attempt, type}` plus type-specific body fields (flat). Two producers exist:
 *
 *  - [src] = "owner": events built by the owner from its parts or from a [TransitionEffect].
 *  - [src] = "runner": runner lines re-emitted with their own type/body and an owner-assigned `seq`.
 */
object CanonicalEvents {
  /** Producers. */
  const val SRC_OWNER: String = "owner"
  const val SRC_RUNNER: String = "runner"

  /**
   * Payload keys in this set are dropped by envelope(), so a body can never override the envelope;
   * for example, a body "type" is ignored in favour of the type argument.
   */
  private val ENVELOPE_KEYS = setOf("v", "seq", "src", "ts", "job", "attempt", "type")

  /**
   * Builds a canonical event line from its parts. [payload] (the type-specific body) is merged in FLAT,
   * minus any keys that would shadow the envelope.
   */
  fun envelope(
    seq: Long,
    src: String,
    ts: String,
    job: String,
    attempt: Int,
    type: String,
    payload: JsonObject,
  ): JsonObject =
    buildJsonObject {
      put("v", 1)
      put("seq", seq)
      put("src", src)
      put("ts", ts)
      put("job", job)
      put("attempt", attempt)
      put("type", type)
      for ((k, v) in payload) {
        // A colliding key is skipped silently rather than rejected.
        if (k !in ENVELOPE_KEYS) put(k, v)
      }
    }

  /**
   * Re-emits a runner [runnerLine] as a canonical event with the given [seq]. Keeps all of the runner's
   * fields except `v`, `seq` and `src`, which are set here.
   */
  fun reemit(runnerLine: JsonObject, seq: Long): JsonObject =
    buildJsonObject {
      put("v", 1)
      put("seq", seq)
      put("src", SRC_RUNNER)
      // ts, job, attempt and type come from the runner line unchanged, and none is required, so a
      // runner line without "type" gives an event without one.
      for (e in runnerLine) if (e.key != "v" && e.key != "seq" && e.key != "src") put(e.key, e.value)
    }

  /**
   * Maps an owner-origin [TransitionEffect] to its canonical (type, body); other effects give null.
   */
  fun payloadFor(effect: TransitionEffect): Pair<String, JsonObject>? =
    when (effect) {
      is TransitionEffect.EmitState -> "state" to buildJsonObject {
        // A null from is written as an explicit JSON null, while a null phase or reason omits the
        // key.
        put("from", effect.from?.wire)
        put("to", effect.to.wire)
        effect.phase?.let { put("phase", it) }
        effect.reason?.let { put("reason", it) }
      }
      is TransitionEffect.EmitQueued -> "queued" to buildJsonObject {
        effect.reason?.let { put("reason", it) }
      }
      is TransitionEffect.EmitEnd -> "end" to buildJsonObject {
        put("state", effect.state.wire)
        put("attempt", effect.attempt)
        effect.failure?.let { put("failure", trainingJson.encodeToJsonElement(JobFailure.serializer(), it)) }
        put("resumable", effect.resumable)
        put("will_auto_resume", effect.willAutoResume)
        effect.parkedReason?.let { put("parked_reason", it.wire) }
      }
      is TransitionEffect.EmitReopened -> "reopened" to buildJsonObject {
        put("from", effect.from.wire)
        put("action", effect.action.wire)
        put("attempt", effect.attempt)
      }
      is TransitionEffect.EmitWarning -> "warning" to warning(effect.code, effect.message)
      else -> null
    }

  /** Builds a `warning` body (code/message/hint). */
  fun warning(code: String, message: String, hint: String? = null): JsonObject =
    buildJsonObject {
      put("code", code)
      put("message", message)
      hint?.let { put("hint", it) }
    }
}

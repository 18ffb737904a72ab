/*
 * Turns one line of trainer output, or an already-parsed object, into a TrainerEvent without
 * throwing on bad input. The string form trims and parses the line and checks that it is an
 * object, then hands the object and the raw line to the private decoder. The object form passes
 * null, and the object's own JSON text stands in for the line. The private decoder checks the
 * version, picks the event by its type string and reads every field as optional, so a known type
 * with missing fields still yields that event with nulls.
 */
package com.seldaro.ai.training

import com.seldaro.ai.training.spec.IssueSeverity
import com.seldaro.ai.training.spec.SpecIssue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Decodes one line of trainer output. Empty lines, invalid JSON and non-object values are returned
 * as Malformed with a short reason instead of being thrown.
 */
fun decodeTrainerEvent(line: String): TrainerEvent {
    // Trimming lets a line ending in a carriage return, or padded with spaces, parse normally.
    val trimmed = line.trim()
    // A blank or whitespace-only line is reported as Malformed before parsing. The untrimmed line
    // is kept as given.
    if (trimmed.isEmpty()) return TrainerEvent.Malformed(line, "empty line")
    val element = try {
        // The library's default Json instance parses here, not trainingJson, so its default strict
        // settings apply.
        Json.parseToJsonElement(trimmed)
    } catch (e: Exception) {
        // Only the first line of the parser's message is kept, and "parse error" is used when the
        // exception has no message.
        val summary = e.message?.lineSequence()?.firstOrNull() ?: "parse error"
        return TrainerEvent.Malformed(line, "not valid JSON: $summary")
    }
    // Arrays, primitives and null parse as JSON but are not events.
    val obj = element as? JsonObject ?: return TrainerEvent.Malformed(line, "not a JSON object")
    // The original untrimmed line is passed on, so any Malformed result from the object decoder
    // reports the raw input.
    return obj.decodeTrainerEvent(line)
}

/** Decodes an already-parsed event object; never throws. */
fun decodeTrainerEvent(obj: JsonObject): TrainerEvent = obj.decodeTrainerEvent(null)

/**
 * Both public entries end here. Nested objects such as device, resume and gpu_lease are read
 * through safe calls, so a missing one leaves its fields null. Warnings keep only objects that
 * issueOrNull accepts, and a missing list becomes empty. prompt_id may be a string or a number,
 * and 7 gives "7". A verify detail that is an object or array is kept as its JSON text, while
 * error keeps detail as the raw element. JobState and DoneStatus fields go through fromWire, so
 * unknown values become null.
 */
private fun JsonObject.decodeTrainerEvent(line: String?): TrainerEvent {
    // When decoding an already-parsed object, Malformed results carry the object's JSON text in
    // place of the source line.
    val fallbackLine = line ?: toString()
    // A missing v is taken as version 1, while {"v":2,"type":"log"} is refused before its type is
    // read.
    val version = this["v"]
    // A missing "v" is accepted as v1; only a present value other than 1 makes the event
    // Malformed.
    if (version != null && version.asLong() != 1L) {
        // The reason prints v as its JSON text, so a string version appears quoted, as v="2".
        return TrainerEvent.Malformed(fallbackLine, "not a v1 event (v=$version)")
    }
    // Without a string type no event kind can be chosen, so the whole object is Malformed.
    val type = str("type") ?: return TrainerEvent.Malformed(fallbackLine, "missing string field 'type'")
    // An unrecognised type string yields Unknown with the type and the whole object, not
    // Malformed.
    return when (type) {
        "hello" -> TrainerEvent.Hello(
            raw = this,
            trainerVersion = str("trainer_version"),
            protocol = int("protocol"),
            pid = long("pid"),
            python = str("python"),
            engine = str("engine"),
            backend = str("backend"),
            deviceKind = obj("device")?.str("kind"),
            deviceName = obj("device")?.str("name"),
            resumeFrom = obj("resume")?.str("from"),
            resumeFidelity = ResumeFidelity.fromWire(obj("resume")?.str("fidelity")),
            gpuLeaseScope = obj("gpu_lease")?.str("scope"),
            gpuLeaseShared = obj("gpu_lease")?.bool("shared"),
            gpuLeaseWaitedSeconds = obj("gpu_lease")?.double("waited_s"),
        )

        "validated" -> TrainerEvent.Validated(
            raw = this,
            specHash = str("spec_hash"),
            resolvedHash = str("resolved_hash"),
            warnings = arr("warnings")?.mapNotNull { (it as? JsonObject)?.issueOrNull() } ?: emptyList(),
        )

        "phase" -> TrainerEvent.Phase(
            raw = this,
            name = str("name"),
            status = str("status"),
            detail = str("detail"),
        )

        "dataset_stats" -> TrainerEvent.DatasetStats(
            raw = this,
            rowsTrain = long("rows_train"),
            rowsEval = long("rows_eval"),
            format = str("format"),
            tokensP50 = long("tokens_p50"),
            tokensP95 = long("tokens_p95"),
            tokensMax = long("tokens_max"),
            truncatedRows = long("truncated"),
            droppedOverlength = long("dropped_overlength"),
            duplicatesRemoved = long("duplicates_removed"),
            leakage = long("leakage"),
        )

        "warning" -> TrainerEvent.Warning(this, str("code"), str("message"), str("hint"))

        "step" -> TrainerEvent.Step(
            raw = this,
            step = long("step"),
            maxSteps = long("max_steps"),
            epoch = double("epoch"),
            loss = double("loss"),
            lr = double("lr"),
            gradNorm = double("grad_norm"),
            tokensSeen = long("tokens_seen"),
            tokPerSec = double("tok_per_s"),
            peakMemBytes = long("peak_mem_bytes"),
            etaSeconds = long("eta_s"),
        )

        "eval" -> TrainerEvent.Eval(
            raw = this,
            step = long("step"),
            evalLoss = double("eval_loss"),
            perplexity = double("perplexity"),
            kind = str("kind"),
        )

        "sample" -> TrainerEvent.Sample(
            raw = this,
            promptId = str("prompt_id") ?: long("prompt_id")?.toString(),
            variant = str("variant"),
            text = str("text"),
            tokens = long("tokens"),
        )

        "artifact" -> TrainerEvent.Artifact(
            raw = this,
            kind = str("kind"),
            variant = str("variant"),
            path = str("path"),
            sha256 = str("sha256"),
            bytes = long("bytes"),
            meta = obj("meta"),
        )

        "checkpoint" -> TrainerEvent.Checkpoint(
            raw = this,
            step = long("step"),
            path = str("path"),
            fidelity = ResumeFidelity.fromWire(str("fidelity")),
            bytes = long("bytes"),
            seconds = double("seconds"),
        )

        "stop_ack" -> TrainerEvent.StopAck(
            raw = this,
            mode = StopMode.fromWire(str("mode")),
            reason = StopReason.fromWire(str("reason")),
            willCheckpoint = bool("will_checkpoint"),
        )

        "verify" -> TrainerEvent.Verify(
            raw = this,
            artifact = str("artifact"),
            check = str("check"),
            passed = bool("passed"),
            basis = str("basis"),
            metric = double("metric"),
            threshold = double("threshold"),
            detail = str("detail") ?: this["detail"]?.let { if (it !is JsonPrimitive) it.toString() else null },
        )

        "registered" -> TrainerEvent.Registered(
            this,
            str("model_id"),
            str("kind"),
            str("verification"),
            str("path")
        )

        "queued" -> TrainerEvent.Queued(this, int("position"), str("reason"))

        "reopened" -> TrainerEvent.Reopened(
            raw = this,
            from = JobState.fromWire(str("from")),
            action = ResumeAction.fromWire(str("action")),
        )

        "host_suspended" -> TrainerEvent.HostSuspended(this, double("seconds"))
        "sleep_inhibit" -> TrainerEvent.SleepInhibit(this, str("method"))
        "interrupted" -> TrainerEvent.Interrupted(this, str("reason"), str("checkpoint"), bool("will_auto_resume"))
        "end" -> TrainerEvent.End(
            raw = this,
            state = JobState.fromWire(str("state")),
            failure = obj("failure")?.failureOrNull(),
            resumable = bool("resumable"),
            willAutoResume = bool("will_auto_resume"),
            parkedReason = str("parked_reason"),
        )

        "heartbeat" -> TrainerEvent.Heartbeat(
            raw = this,
            phase = str("phase"),
            rssBytes = long("rss_bytes"),
            memAvailableBytes = long("mem_available_bytes"),
        )

        "state" -> TrainerEvent.State(
            raw = this,
            from = JobState.fromWire(str("from")),
            to = JobState.fromWire(str("to")),
            phase = str("phase"),
            reason = str("reason"),
            actor = str("actor"),
        )

        "log" -> TrainerEvent.Log(this, str("level"), str("message"))

        "done" -> TrainerEvent.Done(this, DoneStatus.fromWire(str("status")), str("code"), obj("summary"))

        "error" -> TrainerEvent.Error(
            raw = this,
            code = str("code"),
            message = str("message"),
            retryable = bool("retryable"),
            resumable = bool("resumable"),
            hint = str("hint"),
            detail = this["detail"],
            logTail = str("log_tail"),
        )

        else -> TrainerEvent.Unknown(type, this)
    }
}

/**
 * A warning without a string "code" is dropped from the list. A missing path becomes "", a missing
 * or unrecognised severity becomes WARNING, and a missing message repeats the code.
 */
private fun JsonObject.issueOrNull(): SpecIssue? {
    // The code is read first because it is required and doubles as the fallback message.
    val code = str("code") ?: return null
    // For {"code":"x"} the issue has path "", severity WARNING, message "x" and no hint.
    return SpecIssue(
        path = str("path") ?: "",
        code = code,
        severity = IssueSeverity.fromWire(str("severity")) ?: IssueSeverity.WARNING,
        message = str("message") ?: code,
        hint = str("hint"),
    )
}

/**
 * A failure without a string "code" yields null, so End.failure is null. Missing retryable and
 * resumable flags default to false.
 */
private fun JsonObject.failureOrNull(): JobFailure? {
    val code = str("code") ?: return null
    // Only the end branch calls this; for {"code":"c"} the message repeats c, and hint and
    // checkpoint are null.
    return JobFailure(
        code = code,
        message = str("message") ?: code,
        retryable = bool("retryable") ?: false,
        resumable = bool("resumable") ?: false,
        hint = str("hint"),
        checkpoint = str("checkpoint"),
    )
}

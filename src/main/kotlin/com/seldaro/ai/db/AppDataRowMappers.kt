/*
 * Maps between the database's generated row types and the training and conversation domain
 * records. Each record has a toRow function, and each row type has a reverse mapping. Int fields
 * are widened to Long for storage and narrowed back on read, enums travel as their wire strings,
 * and lists are stored as JSON text through the shared trainingJson. Reads are lenient: unreadable
 * JSON in a list or prompt column is logged and read as absent or empty. A training job row with
 * an unknown kind, state, stopReason or parkedReason is logged and skipped by returning null.
 * Writes only encode and never reject content.
 */
package com.seldaro.ai.db

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.ParkedReason
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.ResumeFidelity
import com.seldaro.ai.training.StopReason
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.trainingJson
import com.seldaro.ai.training.Verdict
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Every warning from these mappers uses this tag, so skipped or degraded rows show up under one
 * name in the log.
 */
private const val TRAINING_TAG = "AppDataRepository"

private const val SQL_IN_LIST_CHUNK = 500

/**
 * The record's timestamp is the row's createdAt column.
 */
internal fun Conversation_messages.toMessageRecord() = ConversationMessageRecord(
    id = id, conversationId = conversationId, seq = seq, turnId = turnId,
    role = role, content = content,
    toolName = toolName, toolCallsJson = toolCallsJson,
    createdAt = createdAt,
)

/**
 * Built once and reused, so no encode or decode call has to construct a new list serializer.
 */
private val StringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())
/**
 * This serializer is internal, unlike the string-list one, so code elsewhere in the module can
 * encode prompts the same way.
 */
internal val PromptListSerializer: KSerializer<List<PromptMessage>> = ListSerializer(PromptMessage.serializer())

/**
 * Callers decide how nulls are handled. Job outputModelIds are always encoded, while dataset
 * parentIds are encoded only when present.
 */
private fun encodeStringList(values: List<String>): String = trainingJson.encodeToString(StringListSerializer, values)

/** Malformed JSON reads the field as absent rather than dropping the row. */
private fun decodeStringList(json: String?, column: String, rowId: String): List<String>? {
    if (json == null) return null
    return try {
        // kotlinx.serialization's SerializationException extends IllegalArgumentException, so this
        // catch covers malformed JSON. A null column returns early above without a warning; only
        // unreadable text is logged.
        trainingJson.decodeFromString(StringListSerializer, json)
    } catch (e: IllegalArgumentException) {
        // The warning names the column and the row id, and it carries the exception, so the bad
        // value can be traced to its row.
        Logger.w(TRAINING_TAG, "Unreadable $column on row $rowId; reading it as absent", e)
        null
    }
}

/**
 * SQLite has no boolean type, so the flag is stored as 1 or 0. On read, any nonzero value counts
 * as true, and a null column stays null rather than false.
 */
private fun Boolean.toSqlFlag(): Long = if (this) 1 else 0

/**
 * Int fields are widened to Long for the SQL columns, and toTrainingJobRecord narrows them back
 * with toInt(). outputModelIds is always encoded, so an empty list is stored as "[]", never null.
 */
internal fun TrainingJobRecord.toRow() = Training_jobs(
    id = id, kind = kind.wire, state = state.wire, phase = phase, name = name,
    specJson = specJson, specHash = specHash, specVersion = specVersion?.toLong(),
    resolvedHash = resolvedHash,
    host = host, backend = backend, runtimeProfile = runtimeProfile,
    runDir = runDir, attempt = attempt.toLong(),
    stepsDone = stepsDone, stepsTotal = stepsTotal, lastLoss = lastLoss,
    lastEvalLoss = lastEvalLoss,
    baselineEvalLoss = baselineEvalLoss, etaSeconds = etaSeconds,
    lastSeq = lastSeq,
    checkpointPath = checkpointPath, resumeFidelity = resumeFidelity?.wire,
    stopReason = stopReason?.wire, parkedReason = parkedReason?.wire,
    failureCode = failureCode, failureMessage = failureMessage, failureHint = failureHint,
    failureRetryable = failureRetryable?.toSqlFlag(),
    outputModelIds = encodeStringList(outputModelIds),
    parentJobId = parentJobId, parentModelId = parentModelId,
    submittedBy = submittedBy, idempotencyKey = idempotencyKey,
    priority = priority.toLong(),
    createdAt = createdAt, startedAt = startedAt, updatedAt = updatedAt, finishedAt = finishedAt,
    purgedAt = purgedAt,
)

/**
 * Returns null — and logs — when the row carries a value this version does not know.
 */
internal fun Training_jobs.toTrainingJobRecord(): TrainingJobRecord? {
    // Both lookups are done up front so a single warning can name every field at once.
    val kindValue = JobKind.fromWire(kind)
    val stateValue = JobState.fromWire(state)
    // A row written by a newer release can carry a stopReason or parkedReason this build doesn't
    // know. An unknown value on any of them drops the whole row, like an unknown kind or state.
    val unknownStopReason = stopReason != null && StopReason.fromWire(stopReason) == null
    val unknownParkedReason = parkedReason != null && ParkedReason.fromWire(parkedReason) == null
    // Example: a row whose state string JobState.fromWire does not recognise yields null and one
    // warning that prints all four values, the known ones included.
    if (kindValue == null || stateValue == null || unknownStopReason || unknownParkedReason) {
        Logger.w(
            TRAINING_TAG,
            "Skipping training job $id: kind '$kind' / state '$state' / stopReason '$stopReason' / " +
                "parkedReason '$parkedReason' is unknown to this version",
        )
        // Returning null rather than throwing keeps one unrecognised row from failing the mapping
        // of every other row.
        return null
    }
    // resumeFidelity is not among the checks above, so its value goes straight to fromWire instead
    // of dropping the row. Malformed outputModelIds JSON reads as an empty list.
    return TrainingJobRecord(
        id = id, kind = kindValue, state = stateValue,
        phase = phase, name = name, specJson = specJson,
        specHash = specHash, specVersion = specVersion?.toInt(), resolvedHash = resolvedHash,
        host = host, backend = backend, runtimeProfile = runtimeProfile,
        runDir = runDir, attempt = attempt.toInt(),
        stepsDone = stepsDone, stepsTotal = stepsTotal, lastLoss = lastLoss,
        lastEvalLoss = lastEvalLoss,
        baselineEvalLoss = baselineEvalLoss, etaSeconds = etaSeconds,
        lastSeq = lastSeq,
        checkpointPath = checkpointPath, resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
        stopReason = StopReason.fromWire(stopReason), parkedReason = ParkedReason.fromWire(parkedReason),
        failureCode = failureCode, failureMessage = failureMessage, failureHint = failureHint,
        failureRetryable = failureRetryable?.let { it != 0L },
        outputModelIds = decodeStringList(outputModelIds, "outputModelIds", id) ?: emptyList(),
        parentJobId = parentJobId, parentModelId = parentModelId,
        submittedBy = submittedBy, idempotencyKey = idempotencyKey,
        priority = priority.toInt(),
        createdAt = createdAt, startedAt = startedAt, updatedAt = updatedAt,
        finishedAt = finishedAt, purgedAt = purgedAt,
    )
}

/**
 * attempt, exitCode and exitSignal are widened to Long, and nulls stay null. endState and
 * resumeFidelity are stored as their wire strings.
 */
internal fun TrainingAttemptRecord.toRow() = Training_attempts(
    jobId = jobId, attempt = attempt.toLong(), rootPid = rootPid,
    rootStartedAt = rootStartedAt, workerPid = workerPid,
    resumedFrom = resumedFrom, resumeFidelity = resumeFidelity?.wire,
    ingestOffset = ingestOffset, exitCode = exitCode?.toLong(), exitSignal = exitSignal?.toLong(),
    endState = endState?.wire, startedAt = startedAt, endedAt = endedAt,
)

/**
 * Unlike toTrainingJobRecord, this mapping never skips a row, and endState and resumeFidelity go
 * straight through fromWire.
 */
internal fun Training_attempts.toTrainingAttemptRecord() = TrainingAttemptRecord(
    jobId = jobId, attempt = attempt.toInt(), rootPid = rootPid,
    rootStartedAt = rootStartedAt, workerPid = workerPid,
    resumedFrom = resumedFrom, resumeFidelity = ResumeFidelity.fromWire(resumeFidelity),
    ingestOffset = ingestOffset, exitCode = exitCode?.toInt(), exitSignal = exitSignal?.toInt(),
    endState = JobState.fromWire(endState), startedAt = startedAt, endedAt = endedAt,
)

/**
 * An absent path is written as an empty string, and toDatasetInfo turns an empty string back into
 * null. A dataset whose path really is "" therefore reads back with no path.
 */
internal fun DatasetInfo.toRow() = Training_datasets(
    id = id, sha256 = sha256, path = path ?: "", sourceName = sourceName,
    formatGuess = formatGuess, rows = rows, sizeBytes = sizeBytes,
    origin = origin, parentIds = parentIds?.let { encodeStringList(it) }, createdAt = createdAt,
)

/**
 * parentIds keeps null and empty apart: a null column reads as null, "[]" reads as an empty list,
 * and unreadable JSON reads as null with a warning.
 */
internal fun Training_datasets.toDatasetInfo() = DatasetInfo(
    id = id, sha256 = sha256, rows = rows, sizeBytes = sizeBytes, formatGuess = formatGuess,
    sourceName = sourceName, origin = origin,
    parentIds = decodeStringList(parentIds, "parentIds", id),
    createdAt = createdAt,
    // The column stores an absent path as an empty string.
    path = path.ifEmpty { null },
)

/**
 * Every field is copied one to one with no conversion, so the lineage row mirrors the table's
 * columns exactly.
 */
internal fun Local_model_lineage.toLineageRow() = LocalModelLineageRow(
    id = id, origin = origin, kind = kind, format = format, location = location, path = path,
    sha256 = sha256, sizeBytes = sizeBytes, arch = arch, paramCount = paramCount, quant = quant,
    ctxLen = ctxLen,
    chatTemplateSha = chatTemplateSha, baseRef = baseRef, parentModelId = parentModelId, jobId = jobId,
    specHash = specHash, resolvedHash = resolvedHash, datasetSha256 = datasetSha256, verification = verification,
    status = status, displayName = displayName, createdAt = createdAt, updatedAt = updatedAt,
)

/** Malformed prompt JSON degrades to an empty prompt rather than dropping the row. */
internal fun Model_test_samples.toModelTestSample() = ModelTestSample(
    id = id, modelId = modelId, compareModelId = compareModelId, jobId = jobId,
    source = source,
    prompt = try {
        // A decode failure lands in the catch below because SerializationException is an
        // IllegalArgumentException.
        trainingJson.decodeFromString(PromptListSerializer, promptJson)
    } catch (e: IllegalArgumentException) {
        // The warning includes the row id and the exception, so the sample whose prompt was
        // replaced can be found.
        Logger.w(
            TRAINING_TAG,
            "Unreadable promptJson on model_test_samples row $id; reading it as empty",
            e,
        )
        // An empty prompt keeps the sample in the results, with its output and verdict still
        // readable.
        emptyList()
    },
    output = output, verdict = Verdict.fromWire(verdict),
    correction = correction, exportedTo = exportedTo, createdAt = createdAt,
)

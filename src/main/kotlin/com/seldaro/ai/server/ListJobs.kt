package com.seldaro.ai.server

import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingController

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Lists jobs, with optional `state` / `kind` filters and a `limit` (1..200, default 50) /
 * `before` cursor. Unknown `state` / `kind` values are rejected via [TrainingHttp.invalid]. The
 * parsed filter is handed to the controller.
 */
internal suspend fun TrainingController.listJobs(context: RoutingContext) {
    val q = context.call.request.queryParameters
    // A blank or whitespace-only value counts as absent. The error echoes at most 32 characters of
    // the raw input, so a long value can't bloat the response.
    val state = q["state"]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        JobState.fromWire(raw.lowercase()) ?: throw TrainingHttp.invalid("unknown job state '${raw.take(32)}'")
    }
    val kind = q["kind"]?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
        JobKind.fromWire(raw.lowercase()) ?: throw TrainingHttp.invalid("unknown job kind '${raw.take(32)}'")
    }
    val limit = longQuery(context.call, "limit", 50, 1, 200)
    // Parse only when present, so an absent cursor stays null rather than taking the default of 0.
    val before = q["before"]?.let { longQuery(context.call, "before", 0, Long.MIN_VALUE, Long.MAX_VALUE) }
    // limit is within 1..200, so toInt() cannot truncate.
    val filter = JobFilter(state = state, kind = kind, limit = limit.toInt(), beforeCreatedAt = before)
    respondTraining(context.call, HttpStatusCode.OK, JobsBody.serializer(), JobsBody(list(filter)))
}

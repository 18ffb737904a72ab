package com.seldaro.ai.training

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A job's summary plus its submitted spec, export, resolved ids, artifacts and
 * attempts. The deep payloads are kept as raw [JsonObject]s.
 */
@Serializable
data class TrainingJobDetail(
    val summary: TrainingJobSummary,
    val spec: JsonObject? = null,
    val export: JsonObject? = null,
    val resolved: JsonObject? = null,
    val artifacts: List<JobArtifact> = emptyList(),
    val attempts: List<JobAttemptInfo> = emptyList(),
)

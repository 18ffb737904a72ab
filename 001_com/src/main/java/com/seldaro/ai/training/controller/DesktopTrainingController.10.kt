package com.seldaro.ai.training.controller

import com.seldaro.ai.training.JobArtifact
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobStore
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class DesktopTrainingController(
    private val store: TrainingJobStore,
    private val layout: TrainingLayout,
    private val reader: EventReader = EventReader(layout),
    private val logStream: LogStreamer = LogStreamer(layout),
) : TrainingController {

    private val _jobs = MutableStateFlow<List<TrainingJobSummary>>(emptyList())

    override suspend fun get(jobId: String): TrainingJobDetail? {
        // An unknown job returns null before any files are read.
        val rec = store.get(jobId) ?: return null
        val run = layout.run(jobId)
        val events = withContext(Dispatchers.IO) { reader.all(jobId) }
        val verification = ArtifactPromoter.verificationByArtifact(events)
        val registeredIds = events
            .filter { it.str("type") == "registered" }
            .mapNotNull { it.str("model_id") }
        // Ids recorded on the job come before ids from "registered" events, so a store id wins
        // when both match the same suffix; duplicates are dropped.
        val allIds = (rec.outputModelIds + registeredIds).distinct()

        val artifacts = ArtifactPromoter.latestArtifacts(events).map { a ->
            val artifactId = artifactName(a.kind, a.variant)
            JobArtifact(
                kind = a.kind,
                variant = a.variant,
                path = run.resolveInside(a.path)?.path ?: a.path,
                sha256 = a.sha256,
                bytes = a.bytes,
                registeredModelId = registeredIdFor(a, allIds),
                verification = verification[artifactId],
            )
        }

        return TrainingJobDetail(
            job = rec.toSummary(),
            spec = rec.specJson?.let { EventReader.parse(it) },
            config = withContext(Dispatchers.IO) { loadConfig(run) },
            metrics = withContext(Dispatchers.IO) { loadMetrics(run) },
            artifacts = artifacts,
            attempts = store.attempts(jobId).map { it.toInfo() },
        )
    }

    /** Name under which verification results are keyed for an artifact. */
    private fun artifactName(kind: String, variant: String?): String = when (kind) {
        "gguf" -> "gguf_${variant.orEmpty()}"
        "gguf_lora" -> "gguf_lora"
        else -> kind
    }

    /** First id in [allIds] ending in `__<suffix>`, where the suffix is derived from the artifact kind. */
    private fun registeredIdFor(a: ArtifactPromoter.ArtifactEvent, allIds: List<String>): String? {
        // A gguf artifact without a variant, or an unknown kind, gets no registered id.
        val suffix = when (a.kind) {
            "merged_hf" -> "merged"
            "adapter_peft", "adapter_mlx" -> "adapter"
            "gguf" -> a.variant ?: return null
            "gguf_lora" -> "lora"
            else -> return null
        }
        // Only the first match is used. For example, a gguf artifact with variant q4 takes the
        // first id ending in "__q4".
        return allIds.firstOrNull { it.endsWith("__$suffix") }
    }

    override suspend fun list(filter: JobFilter): List<TrainingJobSummary> {
        val rows = store.list(filter).map { it.toSummary() }
        // Keep the reactive list primed when the query is the unfiltered default.
        if (filter.state == null && filter.kind == null && filter.beforeCreatedAt == null && filter.effectiveLimit >= 200) {
            _jobs.value = rows.take(200)
        }
        return rows
    }
}

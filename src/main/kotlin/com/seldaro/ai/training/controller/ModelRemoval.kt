package com.seldaro.ai.training.controller

import com.seldaro.ai.training.runtime.TrainingLayout
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.RemoveResult
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.JobFilter
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.RemoveOutcome
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingJobStore
import java.util.concurrent.CancellationException

/**
 * Guard-and-remove for models.
 *
 * Remove is refused while any not-yet-settled job references the model:
 * as its parent, its registry-sourced base model, its init adapter, an
 * eval's model or comparison target, or an export's registry source.
 *
 * A model the router has loaded is unloaded first; if that fails, or the
 * model is still loaded afterwards, removal is refused.
 */
class ModelRemoval(
    private val registry: LocalModelRegistry,
    private val store: TrainingJobStore,
    private val router: InferenceRouter?,
    private val layout: TrainingLayout,
) {
    suspend fun remove(modelId: String): RemoveOutcome {
        val record =
            registry.get(modelId)
                ?: return RemoveOutcome(false, "model_not_found", "no model $modelId is registered")
        // Match the record's id, any of its aliases, or the id as given.
        val ids = setOf(record.id) + record.aliases + modelId

        // Jobs are checked before unloading, so a model a job still needs is refused without first
        // being pulled out of the router.
        val holder = holderJob(ids)
        if (holder != null) {
            return RemoveOutcome(
                removed = false,
                code = "model_in_use",
                message = "${record.id} is used by job ${holder.id} (${holder.state.wire}); wait for it or cancel it first",
                loadedBy = "job:${holder.id}",
            )
        }

        val r = router
        if (r != null && r.loadedModelId.value in ids) {
            val unloaded =
                try {
                    // The loaded id is checked again after unloading: only a model that is
                    // actually gone counts as unloaded, even if unloadAll returned normally.
                    r.unloadAll()
                    r.loadedModelId.value !in ids
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Logger.w(TAG, "unloading ${record.id} before removal failed: ${e.message}")
                    false
                }
            if (!unloaded) {
                return RemoveOutcome(
                    removed = false,
                    code = "model_in_use",
                    message = "${record.id} is loaded and could not be unloaded; unload it in chat first",
                    loadedBy = record.loadedBy ?: "sidecar",
                )
            }
        }

        // Removes by record.id, because modelId may be an alias. NotFound can still come back if
        // the record disappears after the lookup above.
        return when (val result = registry.remove(record.id)) {
            is RemoveResult.Removed -> RemoveOutcome(true)
            is RemoveResult.NotFound ->
                RemoveOutcome(false, "model_not_found", "no model ${result.id} is registered")
            is RemoveResult.Failed ->
                RemoveOutcome(false, result.code, result.message)
        }
    }

    /** The first unsettled job that references any of [ids], or `null`. */
    private suspend fun holderJob(ids: Set<String>): TrainingJobRecord? =
        store.list(JobFilter(limit = 200)).firstOrNull { job ->
            if (job.settled) return@firstOrNull false
            // Settled jobs return early above, so only unsettled jobs get their spec parsed and
            // run files read. Only the first 200 listed jobs are checked.
            referencedModels(job).any { it in ids }
        }

    private fun referencedModels(job: TrainingJobRecord): Set<String> {
        val out = LinkedHashSet<String>()
        job.parentModelId?.let { out.add(it) }
        // A job with no specJson contributes only its parentModelId.
        val spec = job.specJson?.let { EventReader.parse(it) }
        spec?.obj("base_model")?.let { base ->
            // Only a registry-sourced base names a registry model.
            if (base.str("source") == "registry") base.str("id")?.let(out::add)
        }
        spec?.obj("init_adapter")?.str("id")?.let(out::add)

        // Run files are read only for EVAL and EXPORT jobs. A missing or unreadable file adds no
        // ids.
        val run = layout.run(job.id)
        if (job.kind == JobKind.EVAL) {
            ControllerFiles.readObject(run.compareRequest)?.let { request ->
                request.str("model")?.let(out::add)
                request.str("compare_to")?.let(out::add)
            }
        }
        if (job.kind == JobKind.EXPORT) {
            ControllerFiles.readObject(run.exportJson)?.let { exported ->
                exported.obj("source")?.str("registry_id")?.let(out::add)
            }
        }
        return out
    }

    private companion object {
        const val TAG = "ModelRemoval"
    }
}

/** Whether the router currently has this record loaded, by id or alias. */
fun LocalModelRecord.isLoadedBy(router: InferenceRouter?): Boolean =
    router?.let { it.loadedModelId.value == id || it.loadedModelId.value in aliases } ?: false

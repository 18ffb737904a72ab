package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobSignal
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.TrainingJobRecord
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class JobEngine(
	private val promoter: ArtifactPromoter,
) {
	/** Running finalize jobs by job id; an entry is removed when its finalize ends. */
	private val finalizers = ConcurrentHashMap<String, Job>()

	/** Promote the job's artifacts, then signal whether registration succeeded. */
	private suspend fun finalize(jobId: String) {
		try {
			val record = store.get(jobId) ?: return
			// A late or repeated call for a job already past FINALIZING does nothing.
			if (record.state != JobState.FINALIZING) return

			val promotion = when (record.kind) {
				JobKind.TRAIN, JobKind.EXPORT -> promoter.promote(record)
				JobKind.IMPORT, JobKind.PROVISION, JobKind.EVAL ->
					PromotionOutcome.Ok(record.outputModelIds)
			}
			when (promotion) {
				is PromotionOutcome.Ok -> {
					store.update(jobId) { it.copy(outputModelIds = promotion.outputModelIds) }
					// Signal only if the job is still FINALIZING, since its state may have moved
					// on while promotion ran.
					signalIf(jobId, JobSignal.RegisterOk) { it == JobState.FINALIZING }
				}

				is PromotionOutcome.Failed -> signalIf(
					jobId,
					JobSignal.RegisterFailed(promotion.code, promotion.message),
				) { it == JobState.FINALIZING }
			}
		} catch (e: CancellationException) {
			// Cancellation must propagate; without this rethrow the catch below would turn it into
			// RegisterFailed.
			throw e
		} catch (e: Exception) {
			Logger.e("JobEngine", "job $jobId: registration crashed", e)
			signalIf(
				jobId,
				JobSignal.RegisterFailed("register_failed", e.message ?: e.toString()),
			) { it == JobState.FINALIZING }
		} finally {
			// Runs on every exit, including early returns and crashes, so finalizers keeps no
			// stale entry.
			finalizers.remove(jobId)
		}
	}

	/** Keep only the newest checkpoint and drop the f16 GGUF unless it was requested. */
	private suspend fun prune(record: TrainingJobRecord): Unit = withContext(Dispatchers.IO) {
		// A missing checkpoints directory yields an empty list; with zero or one checkpoint
		// nothing is deleted.
		val run = layout.run(record.id)
		val checkpoints = run.checkpointsDir
			.listFiles { f -> f.isDirectory && f.name.startsWith("checkpoint-") }
			.orEmpty()
			.sortedBy { it.lastModified() }
		// Keep the newest checkpoint.
		checkpoints.dropLast(1).forEach { ControllerFiles.deleteTree(it) }
		// Drop the base GGUF (f16) unless it was requested.
		val ladder = requestedArtifacts(record)
		if ("gguf_f16" !in ladder) File(run.ggufDir, "model-f16.gguf").delete()
	}
}

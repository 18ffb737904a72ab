package com.seldaro.ai.training.remote

import com.seldaro.ai.training.CompareRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.EventsPage
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.PromptMessage
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.ValidationReport
import com.seldaro.ai.training.Verdict
import com.seldaro.ai.training.spec.JsonScanner
import com.seldaro.ai.training.spec.SpecIssue
import com.seldaro.ai.training.trainingJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A [TrainingController] backed by a remote training server.
 */
class RemoteTrainingController(
    private val options: RemoteTrainingOptions
) : TrainingController {

    // ---- Datasets ----

    override suspend fun datasets(): List<DatasetInfo> {
        val raw = getText("/v1/train/datasets")
        return decode(DatasetsBody.serializer(), raw).datasets
    }

    // ---- Comparisons and feedback ----

    override suspend fun compare(request: CompareRequest): StartResult {
        val body = trainingJson.encodeToString(CompareRequest.serializer(), request)
        val raw = postText("/v1/local-models/compare", body)
        return decode(StartResult.serializer(), raw)
    }

    override suspend fun recordFeedback(sample: ModelTestSample): Long {
        val body = buildJsonObject {
            put(
                "prompt",
                trainingJson.encodeToJsonElement(
                    ListSerializer(PromptMessage.serializer()),
                    sample.prompt
                )
            )
            put("output", sample.output)
            // Absent optional fields are left out of the body rather than sent as JSON null.
            sample.verdict?.let { put("verdict", it.wire) }
            sample.correction?.let { put("correction", it) }
            sample.compareModelId?.let { put("compare_model_id", it) }
            sample.jobId?.let { put("job_id", it) }
            put("source", sample.source)
        }
        val raw = postText("${modelPath(sample.modelId)}/feedback", body.toString())
        return decode(IdBody.serializer(), raw).id
    }

    override suspend fun feedback(modelId: String): List<ModelTestSample> {
        val raw = getText("${modelPath(modelId)}/feedback")
        return decode(SamplesBody.serializer(), raw).samples
    }

    // ---- Shutdown ----

    override suspend fun shutdown(drainMillis: Long) {
        // Nothing local to drain.
    }

    // ---- Internals ----

    /**
     * True when the event log after [lastSeq] is exhausted and the job is settled. A 404 is
     * rethrown; any other [TrainingException] counts as not settled.
     */
    private suspend fun stillSettled(jobId: String, lastSeq: Long): Boolean {
        val page = try {
            // A single non-blocking probe. Any remaining event after lastSeq means the job is not
            // yet settled.
            eventsPage(jobId, lastSeq, waitMillis = 0, max = 1)
        } catch (e: CancellationException) {
            // Cancellation propagates as is rather than being read as "not settled".
            throw e
        } catch (e: TrainingException) {
            if (e.status == 404) throw e
            return false
        }
        return page.settled && page.events.isEmpty()
    }

    /** Delay before reconnect #[failures]: the configured delay, else the server's hint, else
     *  3 s, doubling per consecutive failure and capped. */
    private fun reconnectDelay(serverRetry: Long?, failures: Int): Long {
        val base = options.reconnectDelayMillis ?: serverRetry ?: 3_000L
        // The shift is capped at 10, so the multiplier never exceeds 1024. With a 3000 ms base,
        // failure 3 gives 12000 ms before the upper cap applies.
        val doubling = if (failures <= 1) base else base * (1L shl (failures - 1).coerceAtMost(10))
        return doubling.coerceIn(0L, options.maxReconnectDelayMillis)
    }

    /** A refusing report when [specJson] is not valid JSON, or null when it is. */
    private fun localSyntaxRefusal(specJson: String): ValidationReport? {
        // Only syntax errors refuse locally. Other scanner issues are dropped here.
        val syntax = JsonScanner.scan(specJson).filter { it.code == "json_invalid" }
        return if (syntax.isEmpty()) null else ValidationReport(valid = false, issues = syntax)
    }

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long): TrainingException =
            TrainingException(
                "dataset_hash_mismatch",
                "the upload produced $actual bytes but declared $declared",
                retryable = false
            )

        /** Thins [points] to at most [max] entries at an even stride, always keeping the last one. */
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // When max is below 2, or the list already fits, the input is returned unchanged even
            // if it is longer than max.
            if (points.size > max && max >= 2) {
                // Stride is the ceiling of (size - 1) / (max - 1). For 10 points and max 4 it is
                // 11 / 3 = 3, so indices 0, 3 and 6 plus the last point make 4 entries.
                val stride = (points.size - 1 + (max - 2)) / (max - 1)
                val out = ArrayList<MetricPoint>(max)
                var i = 0
                // Stops at max - 1 so there is always room left for the final point.
                while (i < points.size - 1 && out.size < max - 1) {
                    out.add(points[i])
                    i += stride
                }
                out.add(points.last())
                return out
            }
            return points
        }
    }
}

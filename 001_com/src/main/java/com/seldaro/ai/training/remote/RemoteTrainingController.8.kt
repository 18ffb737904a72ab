package com.seldaro.ai.training.remote

import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

class RemoteTrainingController : TrainingController {

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long): TrainingException =
            TrainingException(
                "dataset_hash_mismatch",
                "the upload produced $actual bytes but declared $declared",
                retryable = false,
            )

        /** Keeps at most [max] points, taken at an even stride, always ending with the last point. */
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // With max below 2 there is no room for both ends, so the list is returned whole.
            if (points.size > max && max >= 2) {
                // Ceiling of (size - 1) / (max - 1), so stepping from index 0 fits in max - 1
                // picks before the last. For 10 points and max 4, stride is 3: picks 0, 3, 6, then
                // 9.
                val stride = (points.size - 1 + (max - 2)) / (max - 1)
                val out = ArrayList<MetricPoint>(max)
                var i = 0
                // Stops one short of max so the last point always has a slot, and before the last
                // index so it is never added twice.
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

    @Serializable
    private class SamplesBody(val samples: List<ModelTestSample> = emptyList())

    @Serializable
    private class StateBody(val state: JobState)

    internal enum class StreamOutcome { SETTLED, CLOSED, FAILED }

    private class StreamedNdjson(private val bytes: Flow<ByteArray>, private val length: Long) :
        OutgoingContent.WriteChannelContent() {
        override val contentLength: Long = length
        override val contentType: ContentType = ContentType("application", "x-ndjson")
        override suspend fun writeTo(channel: ByteWriteChannel) {
            var written = 0L
            bytes.collect {
                channel.writeFully(it)
                written += it.size
            }
            // The length was declared before streaming, so a flow yielding a different total fails
            // as a non-retryable error.
            if (written != length) {
                throw lengthMismatch(length, written)
            }
        }
    }
}

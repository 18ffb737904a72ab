package com.seldaro.ai.training.remote

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.MetricPoint
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingJobSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

class RemoteTrainingController : TrainingController {

    override val jobs: StateFlow<List<TrainingJobSummary>> = MutableStateFlow(emptyList())

    companion object {
        private fun lengthMismatch(declared: Long, actual: Long): TrainingException =
            TrainingException(
                "dataset_hash_mismatch",
                "the upload produced $actual bytes but declared $declared",
                retryable = false
            )

        // Keeps at most `max` points: evenly strided samples plus the last point.
        internal fun downsample(points: List<MetricPoint>, max: Int): List<MetricPoint> {
            // A list no longer than max, or a max below 2, is returned unchanged, even if it
            // exceeds max.
            if (points.size > max && max >= 2) {
                // Ceiling of (n-1)/(max-1), so at most max-1 strided picks come before the last
                // index; e.g. 10 points, max 4: stride 3 keeps 0, 3, 6, then 9.
                val stride = (points.size - 1 + (max - 2)) / (max - 1)
                val out = ArrayList<MetricPoint>(max)
                var i = 0
                // Stopping short of the last index keeps it from being added twice.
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
    private class DatasetsBody(val datasets: List<DatasetInfo> = emptyList())

    @Serializable
    private class IdBody(val id: Long)

    @Serializable
    private class JobsBody(val jobs: List<TrainingJobSummary> = emptyList())
}

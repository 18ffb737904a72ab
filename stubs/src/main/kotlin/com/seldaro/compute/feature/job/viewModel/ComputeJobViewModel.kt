// Stand-in for the maker's compute job view model (com.seldaro:compute).
package com.seldaro.compute.feature.job.viewModel

import com.seldaro.compute.feature.job.model.ComputeJob
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.network.ComputeJobNetwork
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ComputeJobViewModel {
    private val _currentJob = MutableStateFlow<ComputeJob?>(null)
    val currentJob: StateFlow<ComputeJob?> = _currentJob.asStateFlow()

    /** [onResult] gets true once the job was accepted; [currentJob] then holds it. */
    fun submitJob(request: SubmitComputeJobRequest, onResult: (Boolean) -> Unit) {
        ComputeJobNetwork.shared().submitJob(request) { response ->
            val jobId = response?.payload?.jobId?.takeIf { it.isNotBlank() }
            if (jobId != null) _currentJob.value = ComputeJob(jobId)
            onResult(jobId != null)
        }
    }
}

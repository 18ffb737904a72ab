// Stand-in for the maker's compute job client (com.seldaro:compute): answers every submission with
// a failure and no job, as the compute servers are not reached.
package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmittedComputeJob
import com.seldaro.compute.network.COMPUTE_UNAVAILABLE
import com.seldaro.compute.network.ComputeResponse

class ComputeJobNetwork private constructor() {
    fun submitJob(request: SubmitComputeJobRequest, onResult: (ComputeResponse<SubmittedComputeJob>?) -> Unit) {
        onResult(ComputeResponse(COMPUTE_UNAVAILABLE, null))
    }

    companion object {
        private val instance by lazy { ComputeJobNetwork() }

        fun shared(): ComputeJobNetwork = instance
    }
}

// Stand-in for the maker's compute schedule client (com.seldaro:compute): answers with a failure and
// no schedule, as the compute servers are not reached.
package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.CreatedComputeSchedule
import com.seldaro.compute.network.COMPUTE_UNAVAILABLE
import com.seldaro.compute.network.ComputeResponse

class ComputeScheduleNetwork private constructor() {
    fun createSchedule(request: CreateComputeScheduleRequest, onResult: (ComputeResponse<CreatedComputeSchedule>?) -> Unit) {
        onResult(ComputeResponse(COMPUTE_UNAVAILABLE, null))
    }

    companion object {
        private val instance by lazy { ComputeScheduleNetwork() }

        fun shared(): ComputeScheduleNetwork = instance
    }
}

package com.seldaro.ai.training.lease

/**
 * The outcome of one probe: the [location] probed plus whether it is currently [held] and by whom.
 * [error] carries the failure reason when the probe of the location could not be completed.
 */
data class GpuLeaseStatus(val location: GpuLeaseLocation, val held: Boolean, val holder: GpuLeaseHolder?, val error: String? = null)

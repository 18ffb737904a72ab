// Stand-in for the maker's compute library responses (com.seldaro:compute). The compute service runs
// on the maker's servers, which this build does not reach: every call answers with this failure.
package com.seldaro.compute.network

data class ComputeResponse<T>(val message: String, val payload: T?)

internal const val COMPUTE_UNAVAILABLE = "The compute service runs on the maker's servers, which this build does not reach"

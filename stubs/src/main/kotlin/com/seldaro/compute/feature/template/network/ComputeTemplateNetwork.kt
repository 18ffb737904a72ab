// Stand-in for the maker's compute marketplace client (com.seldaro:compute): every call is a failed
// result, as the marketplace servers are not reached.
package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.compute.network.COMPUTE_UNAVAILABLE

data class ComputeTemplateListResponse(val payload: List<ComputeTemplate>)

data class ComputeTemplateResponse(val payload: ComputeTemplate?)

class ComputeTemplateNetwork private constructor() {
    suspend fun listMarketplaceTemplatesAsync(request: ListMarketplaceComputeTemplatesRequest): Result<ComputeTemplateListResponse> =
        Result.failure(IllegalStateException(COMPUTE_UNAVAILABLE))

    suspend fun installTemplateAsync(request: InstallComputeTemplateRequest): Result<ComputeTemplateResponse> =
        Result.failure(IllegalStateException(COMPUTE_UNAVAILABLE))

    companion object {
        private val instance by lazy { ComputeTemplateNetwork() }

        fun shared(): ComputeTemplateNetwork = instance
    }
}

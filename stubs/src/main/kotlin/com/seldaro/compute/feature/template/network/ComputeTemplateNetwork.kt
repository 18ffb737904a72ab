// Stand-in for the maker's compute marketplace client (com.seldaro:compute). The template catalogue
// lives on the maker's servers; here it is the list of templates the tester writes to
// `<SELDARO_HOME>/sdk/marketplace-templates.json` (`[{"templateId", "kind", "name", "description",
// "payloadJson", ...}]`), listed by kind and a query on name and description; installing a template
// answers it and counts the install in that file. Without the file the marketplace is unavailable.
package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ComputeTemplate
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import com.seldaro.core.storage.SdkStore
import kotlinx.serialization.builtins.ListSerializer

data class ComputeTemplateListResponse(val payload: List<ComputeTemplate>)

data class ComputeTemplateResponse(val payload: ComputeTemplate?)

class ComputeTemplateNetwork private constructor() {
    suspend fun listMarketplaceTemplatesAsync(request: ListMarketplaceComputeTemplatesRequest): Result<ComputeTemplateListResponse> {
        val templates = read() ?: return Result.failure(IllegalStateException(NO_CATALOGUE + SdkStore.file(FILE)))
        val query = request.query?.trim().orEmpty()
        return Result.success(ComputeTemplateListResponse(templates.filter {
            it.kind == request.kind && (it.name.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true))
        }))
    }

    suspend fun installTemplateAsync(request: InstallComputeTemplateRequest): Result<ComputeTemplateResponse> = synchronized(this) {
        val templates = read() ?: return Result.failure(IllegalStateException(NO_CATALOGUE + SdkStore.file(FILE)))
        val template = templates.firstOrNull { it.templateId == request.templateId }
            ?: return Result.failure(IllegalStateException("No marketplace template ${request.templateId}"))
        val installed = template.copy(installCount = template.installCount + 1)
        SdkStore.write(FILE, serializer, templates.map { if (it === template) installed else it })
        Result.success(ComputeTemplateResponse(installed))
    }

    private fun read(): List<ComputeTemplate>? = SdkStore.read(FILE, serializer)

    companion object {
        private const val FILE = "marketplace-templates.json"
        private const val NO_CATALOGUE = "no marketplace templates are set up on this machine: "
        private val serializer = ListSerializer(ComputeTemplate.serializer())
        private val instance by lazy { ComputeTemplateNetwork() }

        fun shared(): ComputeTemplateNetwork = instance
    }
}

// Stand-in for the maker's business type client (com.seldaro:business). The type list lives on the
// maker's servers; here it is read from `<SELDARO_HOME>/sdk/business-types.json`
// (`[{"id": "...", "name": "..."}]`); without that file the one plain type "Workspace" is offered.
package com.seldaro.business.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType
import com.seldaro.core.feature.businessType.network.BusinessTypeRequest
import com.seldaro.core.feature.businessType.network.BusinessTypeResponse
import com.seldaro.core.storage.SdkStore
import kotlinx.serialization.builtins.ListSerializer

class BusinessTypeNetwork private constructor() {
    /** [onResult] gets the response, or null and the reason. */
    fun retrieve(request: BusinessTypeRequest, onResult: (BusinessTypeResponse?, String?) -> Unit) {
        val types = SdkStore.read(TYPES_FILE, ListSerializer(BusinessType.serializer())) ?: DEFAULT_TYPES
        if (types.isEmpty()) {
            onResult(null, "No workspace types are set up on this machine (${SdkStore.file(TYPES_FILE)})")
            return
        }
        onResult(BusinessTypeResponse(types.filter { it.name.contains(request.search.trim(), ignoreCase = true) }), null)
    }

    companion object {
        private const val TYPES_FILE = "business-types.json"
        private val DEFAULT_TYPES = listOf(BusinessType(id = "workspace", name = "Workspace"))
        private val instance by lazy { BusinessTypeNetwork() }

        fun shared(): BusinessTypeNetwork = instance
    }
}

// Stand-in for the maker's SDK business type request and response (com.seldaro:core).
package com.seldaro.core.feature.businessType.network

import com.seldaro.core.feature.businessType.model.BusinessType

/** [search] narrows the types by name; blank means all. */
data class BusinessTypeRequest(val search: String = "")

data class BusinessTypeResponse(val payload: List<BusinessType>)

// Stand-in for the maker's SDK business (workspace) model (com.seldaro:core).
package com.seldaro.core.feature.business.business.model

import com.seldaro.core.country.CountryCode
import kotlinx.serialization.Serializable

@Serializable
data class Business(
    val id: String = "",
    val name: String = "",
    val businessTypeId: String = "",
    val email: String = "",
    val mobile: String = "",
    val dialCode: CountryCode? = null,
)

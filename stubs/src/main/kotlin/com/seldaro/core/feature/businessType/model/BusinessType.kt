// Stand-in for the maker's SDK business type model (com.seldaro:core).
package com.seldaro.core.feature.businessType.model

import kotlinx.serialization.Serializable

@Serializable
data class BusinessType(val id: String = "", val name: String = "")

// Stand-in for the maker's SDK country code model (com.seldaro:core).
package com.seldaro.core.country

import kotlinx.serialization.Serializable

@Serializable
data class CountryCode(val countryCode: String = "", val dialCode: String = "")

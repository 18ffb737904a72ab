// Stand-in for the maker's SDK user model (com.seldaro:core).
package com.seldaro.core.feature.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class SeldaroUser(
    val id: String = "",
    val name: String? = null,
    val email: String? = null,
    val dialCode: String? = null,
    val mobile: String? = null,
    val roleType: String? = null,
    val status: String? = null,
    /** ISO-8601 instant of sign-up. */
    val createdAt: String? = null,
)

package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

/**
 * Thin row representation of a feature catalog flag.
 *
 * Resolution: a non-blank business id honours [tenantOverrides] when it matches a key
 * here; otherwise the global [enabled] wins.
 */
@Serializable
data class FeatureCatalogFlag(
    val key: String = "",
    val enabled: Boolean = false,
    val tenantOverrides: Map<String, Boolean> = emptyMap(),
) {
    /** Resolve the effective flag for [businessId]. */
    fun isEnabledFor(businessId: String): Boolean =
        if (businessId.isBlank()) enabled else tenantOverrides[businessId] ?: enabled
}

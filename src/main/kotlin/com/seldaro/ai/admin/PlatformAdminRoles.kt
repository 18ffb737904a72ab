package com.seldaro.ai.admin

/** Roles that may manage the gateway model catalog. */
val PLATFORM_ADMIN_ROLES: Set<String> = setOf("SELDARO_ADMIN", "SUPER_ADMIN", "ADMIN")

/**
 * Ignores case and surrounding spaces: " admin " matches ADMIN; null never matches.
 */
fun isPlatformAdminRole(roleType: String?): Boolean {
    val normalized = roleType?.trim()?.uppercase()
    return normalized != null && normalized in PLATFORM_ADMIN_ROLES
}

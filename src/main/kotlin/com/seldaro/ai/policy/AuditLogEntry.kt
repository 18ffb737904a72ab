/*
 * Serializable audit record; every field defaults to an empty string, so JSON with missing keys
 * still decodes.
 */
package com.seldaro.ai.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuditLogEntry(
    @SerialName("_id") val id: String = "",
    val action: String = "",
    val userName: String = "",
    val userId: String = "",
    val entityType: String = "",
    val entityName: String = "",
    val createdAt: String = "",
    val metadata: String = "",
) {
    /**
     * A blank userName falls back to userId, then to "system"; for example, " " and "u1" give
     * "u1".
     */
    val actor: String
        get() = userName.ifBlank { userId }.ifBlank { "system" }
}

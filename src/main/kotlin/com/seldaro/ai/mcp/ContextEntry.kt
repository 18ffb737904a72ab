/*
 * Holds one stored context record as an immutable value that kotlinx serialization can encode and
 * decode.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent; tags then become empty, status ACTIVE, and
 * accessCount zero.
 */
@Serializable
data class ContextEntry(
    val id: String,
    val sessionId: String,
    val scope: String,
    val category: String,
    val content: String,
    val tags: List<String> = emptyList(),
    val status: String = "ACTIVE",
    val accessCount: Int = 0,
    val createdAt: Long,
    val updatedAt: Long
)

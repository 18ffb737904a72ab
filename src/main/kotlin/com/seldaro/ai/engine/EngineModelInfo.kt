/*
 * Describes one model entry decoded from JSON.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The size_bytes key fills sizeBytes, a Long.
 */
@Serializable data class EngineModelInfo(val id: String, val name: String, @SerialName("size_bytes") val sizeBytes: Long, val capabilities: List<String>)

/*
 * Serializable record of one downloadable model: its size, RAM and macOS minimums, capabilities,
 * checksum and download URL.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class ModelEntry(
    val id: String,
    val version: String,
    val sizeBytes: Long,
    val minRamGB: Double,
    val minMacOS: String,
    val computeUnits: List<String>,
    val capabilities: List<String>,
    val sha256: String,
    val downloadUrl: String
)

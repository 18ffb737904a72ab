/*
 * Serializable record of a file's name, byte size and sha256 string.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

@Serializable
data class VersionFile(val name: String, val sizeBytes: Long, val sha256: String)

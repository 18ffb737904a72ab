/*
 * Holds one file's path, SHA-256 digest and byte size, serializable via kotlinx.serialization.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.Serializable

@Serializable
data class BundleFile(val path: String, val sha256: String, val bytes: Long)

/*
 * Holds a serializable record of a tag, variant, build and its binary, library and optional source
 * directories.
 */
package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three directory keys use snake_case names, and fields with defaults may be absent when decoding.
 */
@Serializable
data class LlamaRecord(
    val tag: String,
    val variant: String,
    val build: String,
    @SerialName("bin_dir") val binDir: String,
    @SerialName("lib_dir") val libDir: String,
    @SerialName("src_dir") val srcDir: String? = null,
    val device: String? = null,
    val verified: Boolean = false,
    val version: String? = null,
    @SerialName("installed_at") val installedAt: String? = null,
)

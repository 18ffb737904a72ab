/*
 * A serializable data record with seven optional fields, each defaulting to null.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

/**
 * With these defaults, missing properties decode as null. Default values are left out on encode
 * unless encodeDefaults is enabled.
 */
@Serializable
data class LlamaInfo(
    val available: Boolean? = null,
    val tag: String? = null,
    val variant: String? = null,
    val build: String? = null,
    val device: String? = null,
    val verified: Boolean? = null,
    val reason: String? = null,
)

package com.seldaro.ai.training.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Model entry as listed by a remote server. Only [id] is required; every
 * other field falls back to its default when absent.
 */
@Serializable
data class RemoteModel(
    val id: String,
    @SerialName("object") val objectType: String = "model",
    val name: String? = null,
    @SerialName("owned_by") val ownedBy: String? = null,
    val created: Long? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    val loaded: Boolean? = null,
    val kind: String? = null,
    val origin: String? = null,
    val arch: String? = null,
    val quant: String? = null,
    val ctx: Long? = null,
    val status: String? = null,
    val verification: String? = null,
)

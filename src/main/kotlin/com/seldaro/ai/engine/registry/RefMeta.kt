package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Model metadata; every field may be omitted. */
@Serializable
data class RefMeta(
    val arch: String? = null,
    @SerialName("general_type") val generalType: String? = null,
    @SerialName("file_type") val fileType: Long? = null,
    val ctx: Long? = null,
    @SerialName("chat_template_sha256") val chatTemplateSha256: String? = null,
    @SerialName("eos_token_id") val eosTokenId: Long? = null,
    @SerialName("param_count") val paramCount: Long? = null,
    val quant: String? = null,
    @SerialName("has_chat_template") val hasChatTemplate: Boolean = false,
)

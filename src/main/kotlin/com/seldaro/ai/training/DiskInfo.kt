package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The training root and the free space on its volume, as the capability report shows them. */
@Serializable
data class DiskInfo(
    @SerialName("training_root") val trainingRoot: String? = null,
    @SerialName("free_bytes") val freeBytes: Long? = null,
)

/** Limits the host reports beside its capabilities; none are read yet. */
@Serializable
class LimitsInfo

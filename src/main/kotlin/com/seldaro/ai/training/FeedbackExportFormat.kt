package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row layouts for [FeedbackDatasetExporter].
 *
 *  - [SFT] — `{ "messages": [...] }` rows (chat format). Dataset format `"chat"`.
 *  - [PREFERENCE] — `{ "prompt", "chosen", "rejected" }` rows (DPO/RLHF).
 *    Dataset format `"preference"`.
 */
@Serializable
enum class FeedbackExportFormat(val wire: String) {
    @SerialName("sft") SFT("sft"),
    @SerialName("preference") PREFERENCE("preference");

    /** The dataset format value this layout corresponds to. */
    val datasetFormat: String get() = if (this == SFT) "chat" else "preference"

    companion object {
        /**
         * A null or unknown wire value returns null instead of throwing.
         */
        fun fromWire(value: String?): FeedbackExportFormat? = entries.firstOrNull { it.wire == value }
    }
}

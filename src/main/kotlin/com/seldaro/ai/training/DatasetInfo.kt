package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Descriptor of a single dataset.
 *
 * @property id Stable dataset identifier (`ds-<sha[:12]>`).
 * @property sha256 Hex-encoded SHA-256 of the dataset.
 * @property rows Row count.
 * @property sizeBytes Total size of the dataset.
 * @property formatGuess Guessed dataset format.
 * @property sourceName Human-friendly source label.
 * @property origin Where this dataset came from: `"upload" | "path" | "compose"`.
 */
@Serializable
data class DatasetInfo(
    val id: String,
    val sha256: String,
    val rows: Long = 0,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    @SerialName("format_guess") val formatGuess: String? = null,
    @SerialName("source_name") val sourceName: String = "",
    val origin: String = ORIGIN_UPLOAD,
    @SerialName("parent_ids") val parentIds: List<String>? = null,
    @SerialName("created_at") val createdAt: Long,
    /** Optional path to the dataset file. */
    val path: String? = null,
) {
    /**
     * idFor lowercases before taking 12 hex characters, so upper and lower case forms of one
     * digest share an id; a digest starting "ABCDEF0123456789" gives "ds-abcdef012345". A shorter
     * input is kept whole.
     */
    companion object {
        /**
         * Default for origin when the field is absent.
         */
        const val ORIGIN_UPLOAD = "upload"
        const val ORIGIN_PATH = "path"
        const val ORIGIN_COMPOSE = "compose"

        /** Build the canonical dataset id from a lowercase-or-not hex SHA. */
        fun idFor(sha256Hex: String): String = "ds-" + sha256Hex.lowercase().take(12)
    }
}

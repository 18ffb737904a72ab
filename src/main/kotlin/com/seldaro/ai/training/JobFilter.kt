package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filters for listing training jobs. All fields are optional.
 *
 * [beforeCreatedAt] is serialized as `before`. [effectiveLimit] clamps
 * [limit] to 1..[MAX_LIMIT].
 */
@Serializable
data class JobFilter(
    val state: JobState? = null,
    val kind: JobKind? = null,
    val limit: Int = DEFAULT_LIMIT,
    @SerialName("before") val beforeCreatedAt: Long? = null,
) {
    /**
     * Clamps without changing the stored limit, so 0 or -5 gives 1 and 500 gives 200.
     */
    val effectiveLimit: Int get() = limit.coerceIn(1, MAX_LIMIT)

    companion object {
        const val DEFAULT_LIMIT = 50
        const val MAX_LIMIT = 200
    }
}

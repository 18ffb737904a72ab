/*
 * Pairs a business id with a nullable server cursor and nullable last push and pull times.
 */
package com.seldaro.ai.db

data class KnowledgeSyncStateRow(
    val businessId: String,
    val serverCursor: String?,
    val lastPushAt: Long?,
    val lastPullAt: Long?,
)

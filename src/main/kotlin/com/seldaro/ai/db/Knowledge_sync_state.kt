package com.seldaro.ai.db

/**
 * Knowledge sync state.
 */
data class Knowledge_sync_state(
    val businessId: String,
    val serverCursor: String?,
    val lastPushAt: Long?,
    val lastPullAt: Long?,
)

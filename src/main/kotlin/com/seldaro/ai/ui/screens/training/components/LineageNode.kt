package com.seldaro.ai.ui.screens.training.components

import com.seldaro.ai.engine.registry.LocalModelRecord

/**
 * One model in a chain. `record` is null when there is no local record for the id.
 */
data class LineageNode(
    val id: String,
    val record: LocalModelRecord?,
    /** Reference to what this model was built from; null if none. */
    val baseRef: String? = null,
)

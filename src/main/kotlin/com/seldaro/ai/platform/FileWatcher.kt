package com.seldaro.ai.platform

import kotlinx.coroutines.flow.Flow

interface FileWatcher {
    fun isSupported(): Boolean

    /// Emits sets of changed paths.
    val changes: Flow<Set<String>>

    /**
     * Roots arrive as a set, so duplicate roots collapse.
     */
    fun start(roots: Set<String>)

    fun stop()
}

/*
 * Accepts an index progress update and ignores it, returning Unit immediately.
 */
package com.seldaro.ai.server

import com.seldaro.ai.indexer.IndexProgress

internal suspend fun discardIndexProgress(@Suppress("UNUSED_PARAMETER") progress: IndexProgress) = Unit

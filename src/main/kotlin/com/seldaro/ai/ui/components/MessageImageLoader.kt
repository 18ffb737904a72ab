package com.seldaro.ai.ui.components

import com.seldaro.ai.model.MessageImage

/**
 * Resolves a [MessageImage] to a string the UI can display, or `null` when
 * the image cannot be loaded.
 */
interface MessageImageLoader {
    /**
     * Declared suspend, so callers must invoke it from a coroutine.
     */
    suspend fun load(image: MessageImage): String?
}

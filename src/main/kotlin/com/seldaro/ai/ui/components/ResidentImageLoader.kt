/*
 * Returns the image's base64 field as is, null when that field is null.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.model.MessageImage

internal object ResidentImageLoader : MessageImageLoader {
    override suspend fun load(image: MessageImage): String? {
        return image.base64
    }
}

/*
 * Turns a Base64-encoded message image thumbnail into a Compose bitmap, or null.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import kotlin.io.encoding.Base64

/**
 * Malformed Base64 or undecodable image bytes both become null.
 */
internal fun messageImageThumbnailBitmap(encoded: String): ImageBitmap? =
    runCatching { Base64.decode(encoded).decodeToImageBitmap() }.getOrNull()

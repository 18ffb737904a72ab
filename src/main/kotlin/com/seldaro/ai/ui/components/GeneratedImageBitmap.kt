/*
 * Decodes Base64 text into a Compose image bitmap, or null.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.decodeToImageBitmap
import kotlin.io.encoding.Base64

/**
 * Any Base64 or image decoding failure is caught and yields null.
 */
internal fun generatedImageBitmap(encoded: String): ImageBitmap? =
    runCatching { Base64.decode(encoded).decodeToImageBitmap() }.getOrNull()

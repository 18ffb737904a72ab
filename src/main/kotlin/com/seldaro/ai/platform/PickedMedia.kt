package com.seldaro.ai.platform

import com.seldaro.ai.ai.MediaKind

/**
 * The result of the platform media picker: the media kind, the raw bytes, their MIME type and
 * an optional display [name].
 */
class PickedMedia(
    val kind: MediaKind,
    val bytes: ByteArray,
    val mediaType: String,
    val name: String? = null,
)

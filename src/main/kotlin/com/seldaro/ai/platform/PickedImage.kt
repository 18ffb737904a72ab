package com.seldaro.ai.platform

/**
 * The result of the platform image picker — the raw bytes plus their MIME type.
 */
class PickedImage(val bytes: ByteArray, val mediaType: String)

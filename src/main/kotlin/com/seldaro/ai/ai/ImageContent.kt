/*
 * Pairs an image's media type with its base64-encoded data.
 */
package com.seldaro.ai.ai

data class ImageContent(val mediaType: String, val base64: String)

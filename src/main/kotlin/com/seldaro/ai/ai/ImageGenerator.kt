/*
 * Contract for image backends: a capability check, and image generation from a prompt and model
 * that returns media.
 */
package com.seldaro.ai.ai

interface ImageGenerator {
    val identifier: String
    suspend fun canGenerateImages(): Boolean
    suspend fun generateImage(prompt: String, model: String): GeneratedMedia
}

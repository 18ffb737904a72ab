package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage
import com.seldaro.ai.platform.pickImage

/**
 * Picks an image via [pickImage] and hands the result to [attachPicked].
 */
internal suspend fun pickAndAttachImage(attachPicked: suspend (PickedImage?) -> Unit) {
    val picked = pickImage()
    // Attaching starts only after pickImage returns, and the result goes through unchanged.
    attachPicked(picked)
}

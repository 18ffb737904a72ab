/*
 * Suspends on the platform image picker, then forwards whatever it returns to the attach callback.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage
import com.seldaro.ai.platform.pickImage

private suspend fun pickAndAttachImage(
    attachPicked: suspend (PickedImage?) -> Unit,
) {
    val picked = pickImage()
    attachPicked(picked)
}

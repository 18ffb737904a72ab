/*
 * Forwards an already non-null picked image to an attach callback that also accepts null.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage

/**
 * Passes [picked] to [attachPicked].
 */
internal suspend fun attachPickedImage(
    attachPicked: suspend (PickedImage?) -> Unit,
    picked: PickedImage,
) {
    attachPicked(picked)
}

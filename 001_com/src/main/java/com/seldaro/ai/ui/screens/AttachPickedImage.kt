/*
 * Passes an already picked image straight to the given suspending attach callback.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage

private suspend fun attachPickedImage(
    attachPicked: suspend (PickedImage?) -> Unit,
    picked: PickedImage,
) {
    attachPicked(picked)
}

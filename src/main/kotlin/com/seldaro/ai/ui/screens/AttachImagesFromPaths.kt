package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage
import com.seldaro.ai.platform.readImageFile

/**
 * Reads each of the given paths in order and hands the result to [attachPicked].
 */
internal suspend fun attachImagesFromPaths(
    paths: List<String>,
    attachPicked: suspend (PickedImage?) -> Unit,
) {
    // Paths run one at a time, so attachments keep the list's order.
    paths.forEach { attachPicked(readImageFile(it)) }
}

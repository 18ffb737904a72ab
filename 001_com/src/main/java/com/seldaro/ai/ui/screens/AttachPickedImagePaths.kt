/*
 * Reads each path as an image file and attaches the result, one path at a time in list order.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.platform.PickedImage
import com.seldaro.ai.platform.readImageFile

private suspend fun attachPickedImagePaths(
    paths: List<String>,
    attachPicked: suspend (PickedImage?) -> Unit,
) {
    paths.forEach { path ->
        val picked = readImageFile(path)
        attachPicked(picked)
    }
}

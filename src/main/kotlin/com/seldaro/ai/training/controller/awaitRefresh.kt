/*
 * Suspends until the controller's refresh channel yields one value, and takes that value off the
 * channel.
 */
package com.seldaro.ai.training.controller

internal suspend fun awaitRefresh(controller: DesktopTrainingController) {
    controller.refresh.receive()
}

package com.seldaro.ai.ui.screens

import com.seldaro.ai.mesh.MeshServingControl

/**
 * Apply a mesh-serving toggle flip: [MeshServingControl.enable] (suspending) when turned on,
 * [MeshServingControl.disable] when turned off. Caller runs this in a coroutine.
 */
internal suspend fun applyMeshServing(enable: Boolean, meshServing: MeshServingControl) {
    // No catch here: exceptions from either call reach the calling coroutine.
    if (enable) meshServing.enable() else meshServing.disable()
}

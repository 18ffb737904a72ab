/*
 * Fills the mesh-serving slot on platforms that lack it; enable and disable return at once.
 */
package com.seldaro.ai.mesh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** For platforms that don't serve on the mesh: both calls do nothing. */
class NoopMeshServingControl : MeshServingControl {
    /**
     * Nothing ever writes this flow, so serving stays false.
     */
    override val serving: StateFlow<Boolean> = MutableStateFlow(false)

    override suspend fun enable() = Unit

    override fun disable() = Unit
}

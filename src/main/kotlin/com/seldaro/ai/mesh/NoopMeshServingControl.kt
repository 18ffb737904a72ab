package com.seldaro.ai.mesh

/** For platforms that don't serve on the mesh: both calls do nothing. */
class NoopMeshServingControl : MeshServingControl {
    override suspend fun enable() = Unit

    override fun disable() = Unit
}

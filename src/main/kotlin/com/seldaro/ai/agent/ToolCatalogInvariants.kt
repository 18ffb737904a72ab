package com.seldaro.ai.agent

/**
 * Checks a catalog invariant across the full catalogue: **surface ambiguity**,
 * where two or more visible tools share one canonical name.
 */
object ToolCatalogInvariants {

    /**
     * Names that two or more visible tools carry, mapped to the surfaces they
     * collide on.
     *
     * Empty is the healthy case. Every defined [ToolSurfaceId] × [PlatformId]
     * pair is checked.
     */
    fun ambiguousNames(catalog: ToolCatalog): Map<String, List<ToolSurfaceId>> {
        val collisions = mutableMapOf<String, MutableList<ToolSurfaceId>>()
        for (surface in ToolSurfaceId.entries) {
            for (platform in PlatformId.entries) {
                // Counts reset for each surface × platform pair. The same name on different
                // surfaces isn't a collision.
                val seen = mutableMapOf<String, Int>()
                // No profile and the default Int.MAX_VALUE cap, so the uncapped set is checked.
                for (tool in catalog.visibleTo(surface, platform)) {
                    seen[tool.name] = (seen[tool.name] ?: 0) + 1
                }
                for ((name, count) in seen) {
                    // A surface is added once per colliding platform, so it can repeat in the
                    // list.
                    if (count > 1) collisions.getOrPut(name) { mutableListOf() }.add(surface)
                }
            }
        }
        return collisions
    }
}

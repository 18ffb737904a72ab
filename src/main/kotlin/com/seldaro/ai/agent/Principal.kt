package com.seldaro.ai.agent

/**
 * Caller principal for an in-flight agent call, threaded through the call
 * graph via [PrincipalElement] in a [kotlin.coroutines.CoroutineContext].
 *
 * Local desktop callers get the reserved [appId]="" / [origin]=[PrincipalOrigin.LOCAL_DESKTOP].
 */
data class Principal(
    val appId: String,
    val businessId: String? = null,
    val userId: String? = null,
    val aiScopes: Set<String> = emptySet(),
    val tokenId: String? = null,
    val surface: ToolSurfaceId = ToolSurfaceId.IN_APP,
    val traceId: String? = null,
    val origin: PrincipalOrigin = PrincipalOrigin.ANONYMOUS,
) {
    /** True when [appId] is non-blank. Local desktop returns false. */
    val hasTenant: Boolean get() = appId.isNotBlank()

    /**
     * Both factories leave appId empty, so hasTenant is false for either one. They differ only in
     * origin, so check origin, not appId, to tell a local desktop caller from an unresolved one.
     */
    companion object {
        /** Sentinel for the local desktop surface, with an empty [appId]. */
        fun localDesktop(surface: ToolSurfaceId = ToolSurfaceId.IN_APP): Principal =
            Principal(appId = "", surface = surface, origin = PrincipalOrigin.LOCAL_DESKTOP)

        /** Anonymous principal — used when a code path runs without a resolved caller identity. */
        fun anonymous(surface: ToolSurfaceId): Principal =
            Principal(appId = "", surface = surface, origin = PrincipalOrigin.ANONYMOUS)
    }
}

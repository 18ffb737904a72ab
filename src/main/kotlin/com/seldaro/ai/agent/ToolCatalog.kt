package com.seldaro.ai.agent

import kotlinx.coroutines.flow.StateFlow

/**
 * Runtime source of canonical tools.
 *
 * All mutations go through [refresh] so the version bumps in one place.
 * The canonical name is [CanonicalTool.name].
 */
interface ToolCatalog {
    val tools: StateFlow<List<CanonicalTool>>

    /** Bumps on every refresh; consumers cache by this so a stale list is detectable. */
    val version: StateFlow<Long>

    /**
     * Tools visible to [surface] on [platform].
     *
     * Pass [profile] to shrink the set to what a model of that capability tier
     * should see. [maxToolTokens] caps the result by token budget; it defaults to
     * the profile's budget, or no cap without a profile.
     */
    fun visibleTo(
        surface: ToolSurfaceId,
        platform: PlatformId,
        profile: ToolProfile? = null,
        maxToolTokens: Int = profile?.defaultMaxToolTokens ?: Int.MAX_VALUE,
    ): List<CanonicalTool>

    /**
     * Tools visible for an actual [modelId]. Derives both the profile and the
     * token cap from the model's context window via [ToolBudget].
     */
    fun visibleToModel(
        surface: ToolSurfaceId,
        platform: PlatformId,
        modelId: String?,
    ): List<CanonicalTool> {
        // Profile and token cap both come from this one window, so they can't disagree for a
        // model.
        val window = ToolBudget.windowTokensFor(modelId)
        // The explicit cap replaces the profile's default budget. Without it, visibleTo would fall
        // back to profile?.defaultMaxToolTokens.
        return visibleTo(
            surface = surface,
            platform = platform,
            profile = ToolBudget.profileForWindow(window),
            maxToolTokens = ToolBudget.maxToolTokensForWindow(window),
        )
    }

    /** Resolves a tool by canonical name or alias. */
    fun find(name: String): CanonicalTool?

    /** Swap in a fresh tool list. */
    suspend fun refresh(reason: String)
}

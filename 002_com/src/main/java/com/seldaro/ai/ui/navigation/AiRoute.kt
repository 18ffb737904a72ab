package com.seldaro.ai.ui.navigation

import kotlinx.serialization.Serializable

sealed interface AiRoute {
    /**
     * Every route is a data object, so none carries arguments. Its serial name defaults to the
     * fully qualified class name, so renaming or moving one changes that name.
     */
    @Serializable data object CodeHome : AiRoute
    @Serializable data object Dashboard : AiRoute

    @Serializable data object Overview : AiRoute
    @Serializable data object Search : AiRoute
    @Serializable data object Symbols : AiRoute
    @Serializable data object Chunks : AiRoute
    @Serializable data object Architecture : AiRoute
    @Serializable data object CodeBrowser : AiRoute
    @Serializable data object Dependencies : AiRoute
    @Serializable data object Metrics : AiRoute
    @Serializable data object GitHistory : AiRoute
    @Serializable data object TeamKnowledge : AiRoute

    @Serializable data object McpControl : AiRoute
    @Serializable data object McpResources : AiRoute
    @Serializable data object McpTools : AiRoute
    @Serializable data object McpPrompts : AiRoute

    @Serializable data object ContextInspector : AiRoute

    @Serializable data object Editor : AiRoute
    @Serializable data object Agent : AiRoute
    @Serializable data object AgentSession : AiRoute
    @Serializable data object AgentRuns : AiRoute
    @Serializable data object Marketplace : AiRoute
    @Serializable data object StoreAgent : AiRoute
    @Serializable data object Preview : AiRoute
    @Serializable data object Models : AiRoute
    @Serializable data object Database : AiRoute
    @Serializable data object Performance : AiRoute
    @Serializable data object Cost : AiRoute
    @Serializable data object Logs : AiRoute
    @Serializable data object GatewayCatalog : AiRoute
    @Serializable data object Onboarding : AiRoute
    @Serializable data object Integrations : AiRoute
    @Serializable data object Profile : AiRoute
    @Serializable data object Account : AiRoute
    @Serializable data object Settings : AiRoute
    @Serializable data object Notices : AiRoute
}

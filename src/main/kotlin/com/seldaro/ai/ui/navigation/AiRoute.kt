/*
 * Defines the typed, serializable navigation destinations of the AI area and converts between them
 * and sidebar items in both directions. Sidebar item to route is a direct exhaustive when. A route
 * name string goes back to a sidebar item through a private table of simple names, matched against
 * the whole string or its last dotted segment. The AiRoute object names and both tables have to be
 * kept in step by hand.
 */
package com.seldaro.ai.ui.navigation

import kotlinx.serialization.Serializable

sealed interface AiRoute {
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
    /**
     * Notices has no SidebarItem counterpart in either table below, so no sidebar item maps to it
     * and its name resolves to CODE_HOME.
     */
    @Serializable data object Notices : AiRoute
}

/** Map a sidebar item to its typed navigation route. */
fun SidebarItem.toRoute(): AiRoute = when (this) {
    // The when has no else branch, so a new SidebarItem entry fails compilation until it gets a
    // route here and a name in aiRouteSimpleName.
    SidebarItem.CODE_HOME -> AiRoute.CodeHome
    SidebarItem.DASHBOARD -> AiRoute.Dashboard
    SidebarItem.OVERVIEW -> AiRoute.Overview
    SidebarItem.SEARCH -> AiRoute.Search
    SidebarItem.SYMBOLS -> AiRoute.Symbols
    SidebarItem.CHUNKS -> AiRoute.Chunks
    SidebarItem.ARCHITECTURE -> AiRoute.Architecture
    SidebarItem.CODE_BROWSER -> AiRoute.CodeBrowser
    SidebarItem.DEPENDENCIES -> AiRoute.Dependencies
    SidebarItem.METRICS -> AiRoute.Metrics
    SidebarItem.GIT_HISTORY -> AiRoute.GitHistory
    SidebarItem.TEAM_KNOWLEDGE -> AiRoute.TeamKnowledge
    SidebarItem.MCP_CONTROL -> AiRoute.McpControl
    SidebarItem.MCP_RESOURCES -> AiRoute.McpResources
    SidebarItem.MCP_TOOLS -> AiRoute.McpTools
    SidebarItem.MCP_PROMPTS -> AiRoute.McpPrompts
    SidebarItem.CONTEXT_INSPECTOR -> AiRoute.ContextInspector
    SidebarItem.EDITOR -> AiRoute.Editor
    SidebarItem.AGENT -> AiRoute.Agent
    SidebarItem.AGENT_SESSION -> AiRoute.AgentSession
    SidebarItem.AGENT_RUNS -> AiRoute.AgentRuns
    SidebarItem.MARKETPLACE -> AiRoute.Marketplace
    SidebarItem.STORE_AGENT -> AiRoute.StoreAgent
    SidebarItem.PREVIEW -> AiRoute.Preview
    SidebarItem.MODELS -> AiRoute.Models
    SidebarItem.DATABASE -> AiRoute.Database
    SidebarItem.PERFORMANCE -> AiRoute.Performance
    SidebarItem.COST -> AiRoute.Cost
    SidebarItem.LOGS -> AiRoute.Logs
    SidebarItem.GATEWAY_CATALOG -> AiRoute.GatewayCatalog
    SidebarItem.ONBOARDING -> AiRoute.Onboarding
    SidebarItem.INTEGRATIONS -> AiRoute.Integrations
    SidebarItem.PROFILE -> AiRoute.Profile
    SidebarItem.ACCOUNT -> AiRoute.Account
    SidebarItem.SETTINGS -> AiRoute.Settings
}

/** Resolve a route name (simple or qualified) to its sidebar item; null or unknown
 *  names fall back to CODE_HOME. */
fun String?.toSidebarItem(): SidebarItem {
    // Null is treated like any unknown name and yields the home item rather than failing.
    if (this == null) return SidebarItem.CODE_HOME
    // Entries are tried in declaration order, and a name matches when it equals the simple name or
    // ends with a dot plus it. For example, "com.seldaro.ai.ui.navigation.AiRoute.McpTools" gives
    // MCP_TOOLS, while "AgentSession" does not match AGENT, because neither test accepts a bare
    // prefix or a suffix without the dot. Matching is case-sensitive.
    return SidebarItem.entries.firstOrNull { this.endsWith(".${it.aiRouteSimpleName()}") || this == it.aiRouteSimpleName() }
        ?: SidebarItem.CODE_HOME
}

/**
 * The strings must equal the AiRoute object names character for character, since a mismatch makes
 * toSidebarItem miss that item silently and return CODE_HOME.
 */
private fun SidebarItem.aiRouteSimpleName(): String = when (this) {
    SidebarItem.CODE_HOME -> "CodeHome"
    SidebarItem.DASHBOARD -> "Dashboard"
    SidebarItem.OVERVIEW -> "Overview"
    SidebarItem.SEARCH -> "Search"
    SidebarItem.SYMBOLS -> "Symbols"
    SidebarItem.CHUNKS -> "Chunks"
    SidebarItem.ARCHITECTURE -> "Architecture"
    SidebarItem.CODE_BROWSER -> "CodeBrowser"
    SidebarItem.DEPENDENCIES -> "Dependencies"
    SidebarItem.METRICS -> "Metrics"
    SidebarItem.GIT_HISTORY -> "GitHistory"
    SidebarItem.TEAM_KNOWLEDGE -> "TeamKnowledge"
    SidebarItem.MCP_CONTROL -> "McpControl"
    SidebarItem.MCP_RESOURCES -> "McpResources"
    SidebarItem.MCP_TOOLS -> "McpTools"
    SidebarItem.MCP_PROMPTS -> "McpPrompts"
    SidebarItem.CONTEXT_INSPECTOR -> "ContextInspector"
    SidebarItem.EDITOR -> "Editor"
    SidebarItem.AGENT -> "Agent"
    SidebarItem.AGENT_SESSION -> "AgentSession"
    SidebarItem.AGENT_RUNS -> "AgentRuns"
    SidebarItem.MARKETPLACE -> "Marketplace"
    SidebarItem.STORE_AGENT -> "StoreAgent"
    SidebarItem.PREVIEW -> "Preview"
    SidebarItem.MODELS -> "Models"
    SidebarItem.DATABASE -> "Database"
    SidebarItem.PERFORMANCE -> "Performance"
    SidebarItem.COST -> "Cost"
    SidebarItem.LOGS -> "Logs"
    SidebarItem.GATEWAY_CATALOG -> "GatewayCatalog"
    SidebarItem.ONBOARDING -> "Onboarding"
    SidebarItem.INTEGRATIONS -> "Integrations"
    SidebarItem.PROFILE -> "Profile"
    SidebarItem.ACCOUNT -> "Account"
    SidebarItem.SETTINGS -> "Settings"
}

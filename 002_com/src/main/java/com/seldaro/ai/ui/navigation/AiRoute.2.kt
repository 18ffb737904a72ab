package com.seldaro.ai.ui.navigation

/** Typed navigation destinations. */
sealed interface AiRoute {
    // Code intelligence
    data object CodeHome : AiRoute
    data object Dashboard : AiRoute
    data object Overview : AiRoute
    data object Search : AiRoute
    data object Symbols : AiRoute
    data object Chunks : AiRoute
    data object Architecture : AiRoute
    data object CodeBrowser : AiRoute
    data object Dependencies : AiRoute
    data object Metrics : AiRoute
    data object GitHistory : AiRoute
    data object TeamKnowledge : AiRoute

    // MCP
    data object McpControl : AiRoute
    data object McpResources : AiRoute
    data object McpTools : AiRoute
    data object McpPrompts : AiRoute

    // Runtime
    data object ContextInspector : AiRoute
    data object Editor : AiRoute
    data object Agent : AiRoute
    data object AgentSession : AiRoute
    data object AgentRuns : AiRoute
    data object Marketplace : AiRoute
    data object StoreAgent : AiRoute
    data object Preview : AiRoute

    data object Models : AiRoute
    data object Database : AiRoute
    data object Performance : AiRoute
    data object Cost : AiRoute
    data object Logs : AiRoute
    data object GatewayCatalog : AiRoute
    data object Onboarding : AiRoute
    data object Integrations : AiRoute
    data object Profile : AiRoute
    data object Account : AiRoute
    data object Settings : AiRoute
}

/** Map a sidebar item to its typed navigation route. */
fun SidebarItem.toRoute(): AiRoute = when (this) {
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
    // Null is treated like any unknown name and falls back to CODE_HOME.
    if (this == null) return SidebarItem.CODE_HOME
    // The leading dot keeps a qualified name like "x.AiRoute.StoreAgent" from matching AGENT,
    // since it ends with "Agent" but not with ".Agent". Simple names must match exactly, so
    // "Agents" or an empty string falls back to CODE_HOME.
    return SidebarItem.entries.firstOrNull { this.endsWith(".${it.aiRouteSimpleName()}") || this == it.aiRouteSimpleName() }
        ?: SidebarItem.CODE_HOME
}

/**
 * Each string must equal the simple name of the AiRoute object that toRoute returns for that item.
 * A renamed object with a stale string here compiles but silently resolves to CODE_HOME.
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

/*
 * Maps URL path strings to AiRoute destinations by building a WebRouteTable through the
 * webRouteTable builder, with one screen entry per destination.
 */
package com.seldaro.ai.ui.navigation

import com.seldaro.ui.navigation.browser.WebRouteTable
import com.seldaro.ui.navigation.browser.webRouteTable

/**
 * URL paths for [AiRoute].
 *
 * Each `screen` entry maps a URL path to its [AiRoute] destination.
 */
object AiRoutePaths {
    /**
     * Runs the builder again on every call rather than caching a table. In this list, every path
     * and every destination appears exactly once.
     */
    fun webTable(): WebRouteTable = webRouteTable {
        // Paths are written without a leading slash, and some contain inner slashes, such as
        // mcp/tools.
        screen("code", AiRoute.CodeHome)
        screen("dashboard", AiRoute.Dashboard)
        screen("overview", AiRoute.Overview)
        screen("search", AiRoute.Search)
        screen("symbols", AiRoute.Symbols)
        screen("chunks", AiRoute.Chunks)
        screen("architecture", AiRoute.Architecture)
        screen("browser", AiRoute.CodeBrowser)
        screen("dependencies", AiRoute.Dependencies)
        screen("metrics", AiRoute.Metrics)
        screen("git", AiRoute.GitHistory)
        screen("knowledge", AiRoute.TeamKnowledge)
        // Nested paths under mcp, agent and marketplace are listed ahead of their parent path.
        // Keep that order when adding entries unless webRouteTable's matching is known not to
        // depend on order.
        screen("mcp/resources", AiRoute.McpResources)
        screen("mcp/tools", AiRoute.McpTools)
        screen("mcp/prompts", AiRoute.McpPrompts)
        screen("mcp", AiRoute.McpControl)
        screen("context", AiRoute.ContextInspector)
        screen("editor", AiRoute.Editor)
        screen("agent/session", AiRoute.AgentSession)
        screen("agent/runs", AiRoute.AgentRuns)
        screen("agent", AiRoute.Agent)
        screen("marketplace/agent", AiRoute.StoreAgent)
        screen("marketplace", AiRoute.Marketplace)
        screen("preview", AiRoute.Preview)
        screen("models", AiRoute.Models)
        screen("database", AiRoute.Database)
        screen("performance", AiRoute.Performance)
        screen("cost", AiRoute.Cost)
        screen("logs", AiRoute.Logs)
        screen("gateway", AiRoute.GatewayCatalog)
        screen("onboarding", AiRoute.Onboarding)
        screen("integrations", AiRoute.Integrations)
        screen("profile", AiRoute.Profile)
        screen("account", AiRoute.Account)
        screen("settings", AiRoute.Settings)
        screen("notices", AiRoute.Notices)
    }
}

/*
 * Builds the aggregated ToolCatalog from five tool sources, along with the singletons those
 * sources rest on. The shared CoroutineScope and outbound MCP stack come from the factory
 * functions toolCatalogScope and toolCatalogOutboundStack. The context surface provider wraps
 * ContextProviderRegistry for the agent surfaces. The marketplace service resolves pack activation
 * only when its callback runs.
 */
package com.seldaro.ai.di

import com.seldaro.ai.agent.AGENT_SURFACES
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.AgentToolSource
import com.seldaro.ai.agent.ContextSurfaceToolProvider
import com.seldaro.ai.agent.DispatcherToolSource
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.ToolProviderRegistry
import com.seldaro.ai.agent.ToolSource
import com.seldaro.ai.marketplace.MarketplaceService
import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.McpResourceCatalog
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.PackToolSource
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

/**
 * Koin bindings for the tool catalog: the shared scope, the outbound MCP stack,
 * the context surface tools and the aggregated [ToolCatalog].
 */
val toolCatalogModule = module {
    // SupervisorJob keeps one failed child coroutine from cancelling the others that share this
    // scope.
    single<CoroutineScope> { toolCatalogScope(this, it) }
    // One outbound stack serves both the catalog's tool source below and McpModule's
    // ContextProviderRegistry, which reads its contextSource.
    single<McpOutboundStack> { toolCatalogOutboundStack(this, it) }
    single<ContextSurfaceToolProvider> {
        // The context provider registry serves both resources and prompts.
        val catalog: McpResourceCatalog = get<ContextProviderRegistry>()
        // The same ContextProviderRegistry instance is passed twice, once typed as the resource
        // catalog and once as itself.
        ContextSurfaceToolProvider(catalog, get<ContextProviderRegistry>(), AGENT_SURFACES)
    }
    single<ToolCatalog> {
        // The cast throws ClassCastException if ToolDispatcher is bound to any other
        // implementation.
        val dispatcher = get<ToolDispatcher>() as ToolDispatcherImpl
        // Classifications are read once, when the catalog singleton is created, so tools the
        // dispatcher lists later are not in this map. If two tools share a name, associate keeps
        // the last one.
        val declared = dispatcher.listTools().associate { it.name to it.classification }
        // The source order is fixed: built-in agent tools, dispatcher tools, context surface
        // tools, pack tools, then outbound MCP tools. The built-in agent tools are read through a
        // lambda each time they are used.
        ToolProviderRegistry(
            listOf<ToolSource>(
                AgentToolSource({ get<AgentToolRegistry>().builtinTools() }, declared),
                DispatcherToolSource(dispatcher),
                get<ContextSurfaceToolProvider>(),
                get<PackToolSource>(),
                get<McpOutboundStack>().toolSource,
            ),
        )
    }
}

/**
 * The agent registry, the pack registry and the file system are all resolved when the marketplace
 * service is first built.
 */
val marketplaceModule = module {
    single<MarketplaceService> {
        val registry = get<AgentRegistry>()
        val packRegistry = get<PackRegistry>()
        // PackActivation is resolved inside the callback, each time it runs, not when the service
        // is built.
        MarketplaceService(registry, packRegistry, get<FileSystem>()) {
            get<PackActivation>().syncFromSettings()
        }
    }
}

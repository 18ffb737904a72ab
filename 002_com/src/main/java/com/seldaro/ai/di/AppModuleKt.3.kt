package com.seldaro.ai.di

import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.ContextStoreRegistry
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.McpClientWriter
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.mcp.MobileMcpUrlHandler
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PushClient
import com.seldaro.ai.mcp.TaskRegistry
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import org.koin.dsl.module

/**
 * Koin resolves each get() by type when a single is first requested, so declaration order here
 * does not matter, but every requested type must be defined in some loaded module.
 */
val mcpModule = module {
    // MCP infrastructure
    single { McpMetrics() }
    single { McpSessionRegistry() }
    single { HandoffRegistry() }
    single { TaskRegistry(get()) }
    single { PushClient(get(), get()) }
    single { McpCallerIdentity(get(), get()) }
    single { ToolDispatcher(get(), get(), get(), get()) }
    // Built-in web-search tool
    single { DuckDuckGoSearch(get()) }
    single { PageFetcher(get()) }
    single { com.seldaro.ai.web.WebSearchService(get(), get()) }
    single { PromptRegistry() }
    single { ContextStoreRegistry() }
    single {
        // The registries' all properties are read once, when this singleton is first created.
        McpResourceProvider(
            clock = get(),
            models = get(),
            promptFactories = get<PromptRegistry>().all,
            contextStores = get<ContextStoreRegistry>().all,
        )
    }
    single { ContextProviderRegistry() }
    single { MobileMcpUrlHandler(get(), get(), get()) }
    single { McpClientWriter() }
}

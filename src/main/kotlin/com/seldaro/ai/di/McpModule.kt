/*
 * Registers the MCP services as Koin singletons, each built on its first resolution and shared
 * after that. The ToolDispatcher ties them together. It takes required services through get() and
 * optional ones through getOrNull(). It also receives the caller's context store key, the tool
 * catalog and the agent switch as lambdas that resolve again on every call. MobileMcpUrlHandler is
 * built on the same dispatcher, resource provider and prompt registry. ContextProviderRegistry
 * joins the built-in resources and prompts with the outbound MCP stack bound in toolCatalogModule.
 * McpCallerIdentity is the one identity whose context store key scopes both tool calls and
 * resource reads.
 */
package com.seldaro.ai.di

import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.StepResult
import com.seldaro.ai.agent.SubAgentPlan
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.mcp.BuiltinContextSource
import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.ContextStoreRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.mcp.LoopbackPushClient
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsImpl
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.mcp.PushClient
import com.seldaro.ai.mcp.RepositoryMcpMetricsStore
import com.seldaro.ai.mcp.TaskRegistry
import com.seldaro.ai.mcp.McpClientWriter
import com.seldaro.ai.mcp.MobileBillingGate
import com.seldaro.ai.mcp.McpResourceProvider
import com.seldaro.ai.mcp.McpResourceProviderImpl
import com.seldaro.ai.mcp.MobileMcpUrlHandler
import com.seldaro.ai.mcp.PromptRegistry
import com.seldaro.ai.mcp.PromptRegistryImpl
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.stubs.UnpaidMobileBillingGate
import com.seldaro.ai.web.DefaultWebSearchService
import com.seldaro.ai.web.DuckDuckGoSearch
import com.seldaro.ai.web.PageFetcher
import com.seldaro.ai.web.WebSearchService
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.dsl.module

// Koin bindings for the MCP tool, context, prompt, web search and URL handling services.
val mcpModule = module {
    // MCP infrastructure. Metrics are persisted only when an AppDataRepository is available;
    // without one McpMetricsImpl receives a null store.
    single<McpMetrics> { McpMetricsImpl(store = getOrNull<AppDataRepository>()?.let { RepositoryMcpMetricsStore(it) }) }
    // Session, handoff and task registries have no dependencies, so each is created once and every
    // get() of its type returns that same instance.
    single { McpSessionRegistry() }
    single { HandoffRegistry() }
    single { TaskRegistry() }
    // PushClient is bound to the loopback implementation, so anything that resolves the interface
    // gets LoopbackPushClient.
    single<PushClient> { LoopbackPushClient() }
    // One McpCallerIdentity is shared. The dispatcher and the resource provider both read its
    // contextStoreKey() through lambdas, so at any moment they scope to the same store key.
    single { McpCallerIdentity() }

    // One dispatcher per Koin container, built on first resolution.
    single<ToolDispatcher> {
        // Bindings read with get() must exist or resolution fails, while getOrNull() ones arrive
        // as null. Each call of these lambdas resolves again, so it sees the current business,
        // caller and switch. With no AgentExecutionSwitch bound, autonomy counts as enabled.
        ToolDispatcherImpl(
            repository = get(),
            metrics = get(),
            gitAnalyzer = get(),
            processRunner = get(),
            subAgentRunner = getOrNull(),
            pendingEditsStore = getOrNull(),
            fileSystem = getOrNull(),
            handoffRegistry = getOrNull(),
            hookRegistry = getOrNull(),
            webSearch = getOrNull(),
            pageFetcher = getOrNull(),
            webService = getOrNull(),
            knowledgeSync = getOrNull(),
            semanticSearch = getOrNull(),
            conversationRetriever = getOrNull(),
            // Falls back to an empty id when the business cannot be resolved.
            conversationBusinessIdSupplier = { runCatching { get<BusinessRepository>().myBusiness.value.id }.getOrDefault("") },
            packToolExecutor = getOrNull(),
            planRunner = getOrNull<suspend (SubAgentPlan, Int, String?) -> List<StepResult>>(),
            callerIdentity = get(),
            catalogProvider = { getOrNull<ToolCatalog>() },
            contextStores = get(),
            callerContextKey = { get<McpCallerIdentity>().contextStoreKey() },
            audit = getOrNull(),
            agentExecutionEnabled = { getOrNull<AgentExecutionSwitch>()?.isEnabled() ?: true },
            selfVerifier = getOrNull(),
        )
    }

    // MCP web search: DuckDuckGo search and page fetching.
    single { DuckDuckGoSearch(httpClient = get()) }
    // PageFetcher and DuckDuckGoSearch both take the container's httpClient binding, which must be
    // declared in another module or resolution fails.
    single { PageFetcher(httpClient = get()) }
    // Takes the same DuckDuckGoSearch and PageFetcher singletons declared above.
    single<WebSearchService> { DefaultWebSearchService(ddg = get(), pageFetcher = get()) }

    // Prompt registry; context packs are optional.
    single<PromptRegistry> { PromptRegistryImpl(contextPackService = getOrNull()) }

    // Shared context store registry.
    single { ContextStoreRegistry.shared }

    // MCP resources, scoped to the caller's context store.
    single<McpResourceProvider> {
        // Each call of the viewer lambda resolves McpCallerIdentity again, so the store key
        // follows the identity bound at that moment.
        McpResourceProviderImpl(
            db = get(),
            processRunner = get(),
            contextStoreRegistry = get(),
            contextStoreViewer = { get<McpCallerIdentity>().contextStoreKey() },
        )
    }

    // Context sources: the built-in resources and prompts, plus the outbound MCP client stack.
    single<ContextProviderRegistry> {
        // McpOutboundStack must be bound, since get() throws without it. Only its contextSource is
        // used, listed after the built-in source.
        ContextProviderRegistry(
            listOf(BuiltinContextSource(get(), get<PromptRegistry>()), get<McpOutboundStack>().contextSource),
        )
    }

    // Handles MCP URLs opened on the device.
    single<MobileBillingGate> { UnpaidMobileBillingGate() }
    // The handler gets the same dispatcher, resource provider and prompt registry singletons the
    // rest of the module shares, plus a billing gate bound here to UnpaidMobileBillingGate. It
    // cannot be created unless the dispatcher's required bindings resolve: repository, metrics,
    // gitAnalyzer, processRunner, callerIdentity and contextStores.
    single { MobileMcpUrlHandler(toolDispatcher = get(), resourceProvider = get(), promptRegistry = get(), billingGate = get()) }

    // McpClientWriter takes no constructor arguments and is shared as one instance.
    single { McpClientWriter() }
}

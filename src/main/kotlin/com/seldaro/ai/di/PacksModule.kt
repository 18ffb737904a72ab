package com.seldaro.ai.di

import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.ToolCatalog
import com.seldaro.ai.agent.newTokenId
import com.seldaro.ai.mcp.ToolDispatcher
import com.seldaro.ai.mcp.ToolDispatcherImpl
import com.seldaro.ai.mcp.outbound.McpOutboundStack
import com.seldaro.ai.mcp.outbound.createMcpOutboundStack
import com.seldaro.ai.packs.PackActivation
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.packs.PackRegistryImpl
import com.seldaro.ai.packs.PackToolExecutor
import com.seldaro.ai.packs.PackToolSource
import com.seldaro.ai.packs.ToolProviderActivation
import com.seldaro.ai.packs.packEnabled
import com.seldaro.ai.platform.CredentialStorage

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Koin module for domain packs. Every binding is a singleton on the root scope.
 */
val packsModule = module {
    /** Default [PackRegistry] implementation. */
    single<PackRegistry> { PackRegistryImpl() }

    /** Executor for pack tools, backed by the credential storage and the shared HTTP client. */
    single<PackToolExecutor> {
        // The HTTP client type is inferred from the PackToolExecutor constructor parameter.
        PackToolExecutor(
            credentialStorage = get<CredentialStorage>(),
            httpClient = get(),
        )
    }

    /**
     * Pack activation, using both the [ToolDispatcher] implementation and the
     * [AgentToolRegistry] as pack tool hosts.
     */
    single<PackActivation> {
        // The cast requires ToolDispatcher to be bound to ToolDispatcherImpl; any other binding
        // throws ClassCastException when this singleton is first resolved.
        PackActivation(
            registry = get(),
            settings = get(),
            dispatcher = get<ToolDispatcher>() as ToolDispatcherImpl,
            toolRegistry = get<AgentToolRegistry>(),
            scope = get<CoroutineScope>(),
        )
    }

    /**
     * Pack-provided tool source. Only packs enabled in [Settings] contribute;
     * the [PackToolExecutor] is resolved lazily and may be absent.
     */
    single<PackToolSource> {
        // Both lambdas run on each invocation, so enabling or disabling a pack in Settings takes
        // effect without recreating this singleton.
        PackToolSource(
            enabledPacks = {
                val settings = get<Settings>()
                get<PackRegistry>().list().filter { pack -> packEnabled(settings, pack.id) }
            },
            executor = { getOrNull<PackToolExecutor>() },
        )
    }

    /**
     * Tool-provider activation over the pack registry and [Settings]. The
     * [ToolCatalog] is resolved lazily and may be absent.
     */
    single<ToolProviderActivation> {
        // The CoroutineScope is the same shared binding used by PackActivation.
        ToolProviderActivation(
            registry = get(),
            settings = get(),
            catalog = { getOrNull<ToolCatalog>() },
            scope = get<CoroutineScope>(),
            legacy = get(),
        )
    }
}

/**
 * Process-lifetime scope backed by a [SupervisorJob] on [Dispatchers.Default].
 */
internal fun toolCatalogScope(
    @Suppress("UNUSED_PARAMETER") scope: Scope,
    @Suppress("UNUSED_PARAMETER") params: ParametersHolder,
): CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Needed because kotlin.time.Clock is marked experimental.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
internal fun toolCatalogOutboundStack(
    @Suppress("UNUSED_PARAMETER") scope: Scope,
    @Suppress("UNUSED_PARAMETER") params: ParametersHolder,
): McpOutboundStack =
    createMcpOutboundStack(
        nowMs = { Clock.System.now().toEpochMilliseconds() },
        randomNonce = { newTokenId() },
        selfMcpPorts = setOf(19281, 19280),
    )

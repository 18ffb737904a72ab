package com.seldaro.ai.di

import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.PendingEditsCheckpoint
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.ToolAuditBuffer
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.auth.RemoteKillSwitches
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.mesh.NoopMeshServingControl
import com.seldaro.ai.mesh.WebSocketMeshControlChannel
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.mesh.transport.MeshControlChannel
import org.koin.core.module.Module
import org.koin.dsl.module

// Koin wiring for the subscription, mesh and agent singletons.

private val subscriptionModule: Module = module {
    // SubscriptionRepository gets a callback that *lazily* resolves the
    // active auth provider via the ProviderRouter.
    single {
        SubscriptionRepository(
            httpClient = get(),
            storage = get(),
            providerIdResolver = { get<ProviderRouter>().active.id },
        )
    }
    single { RemoteKillSwitches(get()) }
}

private val meshModule: Module = module {
    single<MeshControlChannel> { WebSocketMeshControlChannel(get(), get()) }
    single<MeshServingControl> { NoopMeshServingControl() }
}

private val agentModule: Module = module {
    single { PendingEditsStore() }
    single {
        PendingEditsCheckpoint(
            store = get<PendingEditsStore>(),
            filesystem = get<FileSystem>(),
            platform = get<PlatformProvider>(),
        )
    }
    // The cast registers this definition under ToolAuditSink, so lookups must ask for
    // ToolAuditSink; asking for ToolAuditBuffer will not resolve.
    single { ToolAuditBuffer() as ToolAuditSink }
    single {
        val settings = get<com.russhwolf.settings.Settings>()
        // The lambda reads settings on every check, so toggling the flag applies without
        // rebuilding the singleton. A missing key means enabled.
        AgentExecutionSwitch(
            enabled = {
                settings.getBoolean(
                    "agent_execution_enabled",
                    true,
                )
            },
        )
    }
    single {
        val storage = get<com.seldaro.ai.platform.CredentialStorage>()
        // getOrNull lets the credential store be built with a null audit sink if no ToolAuditSink
        // is registered.
        com.seldaro.ai.agent.McpClientCredentialStore(
            storage = storage,
            nowMs = { kotlin.time.Clock.System.now().toEpochMilliseconds() },
            auditSink = getOrNull<com.seldaro.ai.agent.ToolAuditSink>(),
        )
    }
    single {
        val settings = get<com.russhwolf.settings.Settings>()
        // Retention is read on each call, so changes apply to later pruning. An unset key falls
        // back to 500.
        com.seldaro.ai.agent.AgentRunStore(
            db = get<com.seldaro.ai.db.AppDataRepository>(),
            filesystem = get<com.seldaro.ai.platform.FileSystem>(),
            platform = get<com.seldaro.ai.platform.PlatformProvider>(),
            retentionProvider = {
                settings
                    .getInt(
                        "agent_runs_retention",
                        500,
                    )
            },
        )
    }
    single { com.seldaro.ai.ai.UsageRecorder(get<com.seldaro.ai.db.AppDataRepository>()) }
    // Kotlin objects are bound under their interface types so consumers depend only on the
    // interface.
    single<com.seldaro.ai.ai.SavingsCalculator> { com.seldaro.ai.ai.SavingsCalculator }
    single<com.seldaro.ai.agent.AgentRegistry> { com.seldaro.ai.agent.AgentRegistryImpl() }
    single { com.seldaro.ai.agent.ComputeAgentSubmitter() }
    // Koin resolves the reader when this singleton is first requested, so it may be declared after
    // this definition.
    single { com.seldaro.ai.agent.HookRegistry(get<com.seldaro.ai.platform.ProcessRunner>(), get<com.seldaro.ai.agent.HooksFileReader>()) }
    single<com.seldaro.ai.agent.HooksFileReader> { com.seldaro.ai.agent.AgentModuleHooksFileReader }
    single<com.seldaro.ai.agent.AnnotationsFileReader> { com.seldaro.ai.agent.AgentModuleAnnotationsFileReader }
    single<com.seldaro.ai.agent.AnnotationsFileWriter> { com.seldaro.ai.agent.AgentModuleAnnotationsFileWriter }
    single {
        com.seldaro.ai.agent.AnnotationsService(
            fileReader = get<com.seldaro.ai.agent.AnnotationsFileReader>(),
            fileWriter = get<com.seldaro.ai.agent.AnnotationsFileWriter>(),
        )
    }
    single { com.seldaro.ai.agent.SelfVerifier(get<com.seldaro.ai.platform.ProcessRunner>()) }
}

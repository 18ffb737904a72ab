package com.seldaro.ai.di

import com.seldaro.ai.agent.AgentExecutionSwitch
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.AgentToolRegistry
import com.seldaro.ai.agent.AnnotationsFileReader
import com.seldaro.ai.agent.AnnotationsFileWriter
import com.seldaro.ai.agent.AnnotationsService
import com.seldaro.ai.agent.ComputeAgentSubmitter
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.HookRegistry
import com.seldaro.ai.agent.HooksFileReader
import com.seldaro.ai.agent.McpClientCredentialStore
import com.seldaro.ai.agent.PendingEditsCheckpoint
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.SubAgentOrchestrator
import com.seldaro.ai.agent.SubAgentRunner
import com.seldaro.ai.agent.ToolAuditSink
import com.seldaro.ai.ai.SavingsCalculator
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.onboarding.RepoOnboardingService
import kotlin.jvm.functions.Function4
import kotlin.jvm.functions.Function5
import org.koin.core.module.Module
import org.koin.dsl.module

// Registers the agent, tooling, onboarding and routing services as root-scope singletons.
val agentModule: Module = module {
    // Singles are built lazily on first lookup, so declaration order here does not constrain
    // resolution; each get() is matched by the constructor parameter's type.
    single<PendingEditsStore> { PendingEditsStore(get()) }
    single<PendingEditsCheckpoint> { PendingEditsCheckpoint(get()) }
    single<ToolAuditSink> { ToolAuditSink(get()) }
    single<AgentExecutionSwitch> { AgentExecutionSwitch(get()) }
    single<McpClientCredentialStore> { McpClientCredentialStore(get()) }
    single<AgentRunStore> { AgentRunStore(get()) }
    single<UsageRecorder> { UsageRecorder(get()) }
    single<SavingsCalculator> { SavingsCalculator(get()) }
    single<AgentRegistry> { AgentRegistry(get()) }
    single<ComputeAgentSubmitter> { ComputeAgentSubmitter(get()) }
    single<HookRegistry> { HookRegistry(get()) }
    single<HooksFileReader> { HooksFileReader(get()) }
    single<AnnotationsFileReader> { AnnotationsFileReader(get()) }
    single<AnnotationsFileWriter> { AnnotationsFileWriter(get()) }
    single<AnnotationsService> { AnnotationsService(get(), get()) }
    single<SelfVerifier> { SelfVerifier(get()) }
    single<EditStagingInterceptor> { EditStagingInterceptor(get()) }
    single<SubAgentRunner> { SubAgentRunner(get()) }
    // Function-typed singleton handed to the sub-agent orchestrator.
    single<Function5<Any?, Any?, Any?, Any?, Any?, Any?>> {
        // Looked up once, when this single is first built, so every call of the lambda goes to the
        // same SubAgentRunner instance.
        val runner = get<SubAgentRunner>()
        // Koin keys this definition by the erased Function5 class, so another unqualified
        // Function5 single would collide with it; give one a qualifier before adding it.
        Function5 { a, b, c, d, e -> runner.run(a, b, c, d, e) }
    }
    single<SubAgentOrchestrator> { SubAgentOrchestrator(get(), get()) }
    // Function-typed singleton resolved by the orchestrator's consumers.
    single<Function4<Any?, Any?, Any?, Any?, Any?>> {
        val orchestrator = get<SubAgentOrchestrator>()
        // The same erasure applies here: type arguments never tell Function4 definitions apart.
        Function4 { a, b, c, d -> orchestrator.run(a, b, c, d) }
    }
    single<ContextPackService> { ContextPackService(get()) }
    single<RepoOnboardingService> { RepoOnboardingService(get()) }
    single<AgentToolRegistry> { AgentToolRegistry(get()) }
    single<ConversationSummarizer> { ConversationSummarizer(get()) }
    single<AgentLoop> { AgentLoop(get(), get(), get()) }
    single<AutoRouter> { AutoRouter(get()) }
}

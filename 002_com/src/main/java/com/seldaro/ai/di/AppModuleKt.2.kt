package com.seldaro.ai.di

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.mcp.HandoffRegistry
import com.seldaro.ai.mcp.LoopbackPushClient
import com.seldaro.ai.mcp.McpCallerIdentity
import com.seldaro.ai.mcp.McpMetrics
import com.seldaro.ai.mcp.McpMetricsImpl
import com.seldaro.ai.mcp.McpMetricsStore
import com.seldaro.ai.mcp.McpSessionRegistry
import com.seldaro.ai.mcp.PushClient
import com.seldaro.ai.mcp.RepositoryMcpMetricsStore
import com.seldaro.ai.mcp.TaskRegistry
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.dsl.module

// Koin module that registers the indexer beans as root-scope singletons.
val indexerModule = module {
    // Each factory receives the definition scope and the call's ParametersHolder. Because these
    // are singles, the instance is built on first resolution and reused, so parameters passed to
    // later get calls have no effect.
    single<EmbeddingIndexer> { indexerEmbeddingIndexer(this, it) }
    single<SemanticSearch> { indexerSemanticSearch(this, it) }
    single<ConversationEmbeddingIndexer> { indexerConversationEmbeddingIndexer(this, it) }
    single<ConversationRetriever> { indexerConversationRetriever(this, it) }
    single<FileIndexer> { indexerFileIndexer(this, it) }
    single<GitAnalyzer> { indexerGitAnalyzer(this, it) }
    single<LearnFromPr> { indexerLearnFromPr(this, it) }
    single<IndexStalenessRegistry> { indexerStalenessRegistry(this, it) }
}

// Metrics are persisted only when an AppDataRepository is available.
private fun mcpMetrics(scope: Scope, params: ParametersHolder): McpMetrics {
    // getOrNull yields null when no AppDataRepository is registered, so resolution does not fail.
    // McpMetricsImpl then receives a null store instead of a repository-backed one.
    val store: McpMetricsStore? = scope.getOrNull<AppDataRepository>()?.let { RepositoryMcpMetricsStore(it) }
    return McpMetricsImpl(store)
}

/**
 * The params argument is unused; each call returns a fresh registry with no dependencies.
 */
private fun mcpSessionRegistry(scope: Scope, params: ParametersHolder): McpSessionRegistry =
    McpSessionRegistry()

private fun mcpHandoffRegistry(scope: Scope, params: ParametersHolder): HandoffRegistry =
    HandoffRegistry()

private fun mcpTaskRegistry(scope: Scope, params: ParametersHolder): TaskRegistry =
    TaskRegistry()

private fun mcpPushClient(scope: Scope, params: ParametersHolder): PushClient =
    LoopbackPushClient()

private fun mcpCallerIdentity(scope: Scope, params: ParametersHolder): McpCallerIdentity =
    McpCallerIdentity()

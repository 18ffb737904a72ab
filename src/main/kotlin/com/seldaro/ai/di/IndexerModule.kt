/*
 * Registers the hosted provider and the indexing, search and retrieval services. File and semantic
 * indexing share the unqualified EmbeddingProviderRegistry and the VectorIndex. Conversation
 * indexing and retrieval share the registry bound under CONVERSATION_EMBEDDINGS. FileIndexer
 * optionally chains to EmbeddingIndexer, and LearnFromPr builds on the GitAnalyzer singleton.
 */
package com.seldaro.ai.di

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.SeldaroHostedProvider
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.indexer.EmbeddingIndexer
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.GitAnalyzer
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

// ── Embedding / AI provider registration ──────────────────────────────────────

/** Registers the SeldaroHostedProvider. */
val hostedProviderModule: Module = module {
    // Both constructor arguments are resolved by type from other modules.
    single<SeldaroHostedProvider> { SeldaroHostedProvider(get(), get()) }
}

/** Registers the indexing, search and retrieval services. */
val indexerModule: Module = module {
    // Because this module binds EmbeddingIndexer, FileIndexer's getOrNull receives this instance
    // whenever the module is loaded.
    single { EmbeddingIndexer(repository = get(), registry = get(), settings = get(), vectorIndex = get()) }

    // Takes the same repository, unqualified registry and VectorIndex singletons as
    // EmbeddingIndexer.
    single { SemanticSearch(repository = get(), registry = get(), vectorIndex = get()) }

    // Conversation embeddings use their own provider registry, bound under a named qualifier.
    single {
        // getBusinessId is a lambda, so the business id is read from BusinessRepository on each
        // call rather than fixed when this singleton is created.
        ConversationEmbeddingIndexer(
            repository = get(),
            registry = get(named(CONVERSATION_EMBEDDINGS)),
            settings = get(),
            businessId = { get<BusinessRepository>().myBusiness.value.id },
        )
    }

    // Resolves the same named registry as ConversationEmbeddingIndexer, not the unqualified
    // EmbeddingProviderRegistry binding.
    single { ConversationRetriever(repository = get(), registry = get<EmbeddingProviderRegistry>(named(CONVERSATION_EMBEDDINGS))) }

    // The embedding step is optional: no EmbeddingIndexer bound means files are indexed without embeddings.
    single { FileIndexer(repository = get(), fileSystem = get(), embeddingIndexer = getOrNull()) }

    // One GitAnalyzer is shared, and LearnFromPr below receives this instance.
    single { GitAnalyzer(processRunner = get()) }

    // Requesting it first builds GitAnalyzer if that has not been created yet.
    single { LearnFromPr(gitAnalyzer = get(), repository = get()) }

    // The Koin binding returns the process-wide shared instance.
    single { IndexStalenessRegistry.shared }
}

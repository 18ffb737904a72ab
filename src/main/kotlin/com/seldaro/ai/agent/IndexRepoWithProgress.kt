package com.seldaro.ai.agent

import com.seldaro.ai.indexer.HeadlessRepoIndexer
import com.seldaro.ai.indexer.NodeIndexOutcome
import kotlinx.coroutines.CoroutineScope

/** Run the repo indexer with progress to stdout every 200 files (timeout per [HeadlessConfig]). */
suspend fun CoroutineScope.indexRepoWithProgress(
    nodeIndexer: HeadlessRepoIndexer,
    repoPath: String,
    config: HeadlessConfig,
): NodeIndexOutcome =
    nodeIndexer.indexRepo(repoPath, config.indexTimeoutMinutes * 60_000L) { p ->
        if (p.totalFiles > 0 && p.processedFiles % 200 == 0) println("[index] ${p.processedFiles}/${p.totalFiles}")
    }

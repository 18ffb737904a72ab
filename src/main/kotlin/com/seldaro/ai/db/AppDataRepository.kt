package com.seldaro.ai.db

import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.FileListResult
import com.seldaro.ai.model.FileMetricsResult
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.model.ImpactAnalysisResult
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.IndexedFile
import com.seldaro.ai.model.ProjectMetricsSummary
import com.seldaro.ai.model.ProjectOverview
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.model.TextSearchResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.JobKind
import com.seldaro.ai.training.JobState
import com.seldaro.ai.training.ModelTestSample
import com.seldaro.ai.training.TrainingAttemptRecord
import com.seldaro.ai.training.TrainingJobRecord
import com.seldaro.ai.training.TrainingMetricRow

/**
 * One access point for every piece of locally stored app data.
 */
interface AppDataRepository {

    // ── index (directories) ──
    suspend fun fetchAllDirectories(): List<IndexedDirectory>
    suspend fun fetchDirectoryById(id: Long): IndexedDirectory?
    suspend fun fetchDirectoryByPath(path: String): IndexedDirectory?
    suspend fun insertDirectory(path: String, name: String, lastIndexed: Long? = null, fileCount: Long = 0, bookmark: ByteArray? = null): Long
    suspend fun deleteDirectory(id: Long)
    suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long)
    suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray?)

    // ── index (files) ──
    suspend fun fetchFileByPath(fullPath: String): IndexedFile?
    suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile>
    suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>>
    suspend fun countFilesForDirectory(directoryId: Long): Long
    suspend fun existingFileHashes(directoryId: Long): Map<String, String?>
    suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta>
    suspend fun insertFile(directoryId: Long, relativePath: String, fullPath: String, content: String?, language: String?, sizeBytes: Long?, modifiedDate: Long?, lastIndexed: Long?, contentHash: String?): Long
    suspend fun deleteFileById(id: Long)
    suspend fun deleteFilesForDirectory(directoryId: Long)
    suspend fun totalFileCount(): Long

    // ── index (symbols) ──
    suspend fun insertSymbol(fileId: Long, name: String, kind: String, lineNumber: Long?, signature: String?, endLine: Long?, parentSymbolId: Long?): Long
    suspend fun deleteSymbolsForFile(fileId: Long)
    suspend fun totalSymbolCount(): Long
    suspend fun symbolCountForDirectory(directoryId: Long): Long
    suspend fun symbolsForFile(fileId: Long): List<Symbol>

    // ── index (code chunks) ──
    suspend fun insertChunk(fileId: Long, symbolId: Long?, kind: String, name: String?, startLine: Long, endLine: Long, content: String, parentChunkId: Long?): Long
    suspend fun deleteChunksForFile(fileId: Long)
    suspend fun totalChunkCount(): Long
    /**
     * Rows come back as string maps. With the defaults only the first 50 rows are returned.
     */
    suspend fun listChunks(limit: Long = 50, offset: Long = 0): List<Map<String, String>>
    suspend fun listChunksForFile(fileId: Long): List<CodeChunk>
    /**
     * With the defaults this returns at most 500 rows from offset 0. Larger sets need paging
     * through offset.
     */
    suspend fun listFilesWithChunks(directoryId: Long? = null, limit: Long = 500, offset: Long = 0): List<FileListResult>
    suspend fun getChunkBySymbolName(name: String): List<CodeChunk>
    suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk>

    // ── index (file imports) ──
    suspend fun insertImport(fileId: Long, importedName: String, importedPath: String?, kind: String?): Long
    suspend fun deleteImportsForFile(fileId: Long)
    suspend fun getImportsForFile(fileId: Long): List<FileImport>
    suspend fun getImportedBy(importedPath: String?, importedName: String): List<String>

    // ── index (file dependencies) ──
    suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long)
    suspend fun deleteFileDependenciesForFile(sourceFileId: Long)

    // ── index (queries) ──
    suspend fun searchText(query: String, directoryId: Long? = null, language: String? = null, limit: Long = 50): List<TextSearchResult>
    /**
     * With the defaults this returns at most 50 rows from offset 0. Raise offset to page further.
     */
    suspend fun searchSymbols(query: String, kind: String? = null, directoryId: Long? = null, limit: Long = 50, offset: Long = 0): List<SymbolSearchResult>
    /**
     * The default page size is 100, twice that of searchSymbols.
     */
    suspend fun listFiles(directoryId: Long? = null, pattern: String? = null, language: String? = null, limit: Long = 100, offset: Long = 0): List<FileListResult>
    suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long>
    suspend fun getFileStructure(fullPath: String): List<FileStructureEntry>
    suspend fun getProjectOverview(): ProjectOverview
    suspend fun symbolCountsByLanguage(): Map<String, Long>
    suspend fun clearAll()

    // ── index (relationships) ──
    suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String?): Long
    suspend fun deleteCrossReferencesForFile(referencingFileId: Long)
    suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>)
    suspend fun findReferencesForSymbolName(name: String): List<CrossReferenceResult>
    suspend fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long): List<CrossReferenceResult>
    suspend fun crossReferenceCountForSymbol(symbolId: Long): Long
    suspend fun insertTypeRelation(childSymbolId: Long, parentName: String, parentSymbolId: Long?, kind: String): Long
    suspend fun deleteTypeRelationsForFile(fileId: Long)
    suspend fun getChildrenOfType(parentName: String): List<TypeChildResult>
    suspend fun getParentsOfType(symbolName: String): List<TypeRelationResult>
    /**
     * Abstract like resolveCallEdges, so every store has to supply its own type-relation
     * resolution for a directory.
     */
    suspend fun resolveTypeRelations(directoryId: Long)
    suspend fun insertCallEdge(callerSymbolId: Long, callerFileId: Long, calleeName: String, calleeSymbolId: Long?, lineNumber: Long): Long
    suspend fun deleteCallEdgesForFile(fileId: Long)
    suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry>
    suspend fun getCallersForSymbolName(name: String): List<CallGraphEntry>
    /**
     * Abstract, unlike the defaulted resolver methods further down, so every store has to supply
     * its own call-edge resolution for a directory.
     */
    suspend fun resolveCallEdges(directoryId: Long)

    // ── deep-graph resolver ──
    //
    // The methods below support the cross-file resolution pass. Their defaults return empty results
    // or do nothing, so implementations need not override them.

    /**
     * Callers of a given symbolId across the whole index (regardless of directory). Default empty.
     */
    suspend fun getCallersForSymbolId(symbolId: Long): List<CallGraphEntry> = emptyList()

    /**
     * Unresolved call edges for [directoryId], at most [limit] rows. Default empty.
     */
    suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> = emptyList()

    /**
     * Unresolved type relations for [directoryId], at most [limit] rows. See [unresolvedCallEdges].
     */
    suspend fun unresolvedTypeRelations(directoryId: Long, limit: Long): List<UnresolvedTypeRelation> = emptyList()

    /**
     * Bulk-set the callee symbol id for each `(edgeId, symbolId)` pair. Default no-op.
     */
    suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {}

    /**
     * Bulk-set the parent symbol id for each `(typeRelationId, symbolId)` pair. See [applyCallEdgeResolutions].
     */
    suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {}

    // ── analysis ──
    suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: FileMetrics)
    suspend fun deleteFileMetrics(fileId: Long)
    suspend fun getFileMetricsByPath(fullPath: String): FileMetricsResult?
    suspend fun getFilesAboveComplexity(threshold: Long, limit: Long = 50): List<FileMetricsResult>
    suspend fun getMetricsSummary(directoryId: Long? = null): ProjectMetricsSummary
    suspend fun getAllFileMetrics(directoryId: Long? = null): List<FileMetricsResult>
    suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult>
    suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult>
    /**
     * The default cap is 200 rows, larger than most other listing defaults here.
     */
    suspend fun findUnreferencedSymbols(directoryId: Long? = null, limit: Long = 200): List<DeadCodeResult>
    suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult

    // ── search tab (table browser) ──
    suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countImports(): Long
    suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countFileDependencies(): Long
    suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countCrossReferences(): Long
    suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countTypeRelations(): Long
    suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countCallEdges(): Long
    suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String>>
    suspend fun countFileMetrics(): Long

    // ── index (composite graph write) ──
    suspend fun insertFileWithMetadata(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String?,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?,
        symbols: List<Symbol>,
        chunks: List<CodeChunk>,
        imports: List<FileImport>,
        typeRelations: List<ParsedTypeRelation> = emptyList(),
        callEdges: List<ParsedCallEdge> = emptyList(),
        metrics: FileMetrics? = null
    ): Long
    suspend fun deleteFileWithMetadata(fileId: Long)

    /**
     * Each related list has its own cap, by default at most 8 callers, 8 callees and 5 tests. The
     * return type is nullable, so callers must handle a missing context.
     */
    suspend fun getSymbolContext(name: String, maxCallers: Int = 8, maxCallees: Int = 8, maxTests: Int = 5): SymbolContext?

    // ── local knowledge graph ──
    suspend fun upsertEntity(kind: String, name: String, summary: String?, payload: String?): Long
    /**
     * The limit here is an Int, as in searchEntities, while the index queries take Long limits. A
     * Long limit passed here must fit in Int.
     */
    suspend fun listEntities(kind: String?, limit: Int): List<KgEntity>
    suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?)
    suspend fun relatedTo(entityId: Long): List<KgRelation>
    suspend fun findEntity(kind: String, name: String): KgEntity?

    // ── knowledge graph sync ──
    suspend fun listSyncableEntities(): List<KgEntity>
    suspend fun updateTeamEntity(id: Long, summary: String?, payload: String?, updatedAt: Long, origin: String, remoteId: String?, syncedAt: Long)
    suspend fun insertTeamEntity(
        kind: String,
        name: String,
        summary: String?,
        payload: String?,
        createdAt: Long,
        updatedAt: Long,
        remoteId: String?,
        syncedAt: Long
    ): Long
    suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long)
    suspend fun deleteTeamEntity(id: Long)
    suspend fun searchEntities(query: String, limit: Int): List<KgEntity>
    suspend fun getKnowledgeSyncState(businessId: String): KnowledgeSyncStateRow?
    suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow)

    // ── agent runs + model-call logging ──
    suspend fun insertAgentRun(run: AgentRunRecord)
    /**
     * transcriptJson and transcriptPath default to null, so a call that only changes status and
     * counters can leave them out.
     */
    suspend fun updateAgentRunStatus(
        id: String, status: String, completedAt: Long?,
        inputTokens: Long, outputTokens: Long, costMicros: Long, editCount: Long,
        transcriptJson: String? = null, transcriptPath: String? = null
    )
    /**
     * The default cap is 50 runs.
     */
    suspend fun listAgentRuns(limit: Long = 50): List<AgentRunRecord>
    suspend fun getAgentRunById(id: String): AgentRunRecord?
    suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate>
    suspend fun deleteAgentRunsByIds(ids: List<String>)
    suspend fun insertModelCall(call: ModelCallRecord)
    suspend fun modelCallsSince(since: Long): List<ModelCallRecord>
    suspend fun modelCallStatsSince(since: Long): ModelCallStats
    suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup>
    suspend fun countModelCalls(): Long

    // ── tool-call performance logging ──
    suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Boolean, tokenEstimate: Long) {}
    /**
     * The default returns all-zero stats, so a store without tool-call logging reports no activity
     * instead of failing. The default insert above stores nothing for the same reason.
     */
    suspend fun toolCallStatsSince(since: Long): ToolCallStats = ToolCallStats(0, 0, 0, 0, 0)
    suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> = emptyList()
    /**
     * Defaults to 0, in line with the no-op insertToolCall.
     */
    suspend fun countToolCalls(): Long = 0
    /**
     * Default no-op, so pruning on a store without tool-call logging removes nothing and raises no
     * error.
     */
    suspend fun deleteToolCallsBefore(before: Long) {}
    /**
     * Default no-op, like deleteToolCallsBefore.
     */
    suspend fun clearToolCalls() {}

    // ── chunk embeddings + semantic search ──
    suspend fun upsertChunkEmbedding(chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long)
    suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow>
    suspend fun listEmbeddings(directoryId: Long? = null): List<ChunkEmbeddingRecord>
    suspend fun listEmbeddingsPage(directoryId: Long?, afterChunkId: Long, pageSize: Long): List<ChunkEmbeddingRecord>
    suspend fun deleteEmbeddingsForFile(fileId: Long)
    suspend fun countEmbeddings(): Long

    // ── persisted conversations + transcript ──
    suspend fun upsertConversation(id: String, title: String, createdAt: Long, updatedAt: Long, messageCount: Long, businessId: String, workspaceId: String)
    suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long)
    suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long)
    suspend fun listConversations(): List<ConversationRecord>
    /** The conversation's private-mode flag. Default false so legacy stores behave as non-private. */
    suspend fun getConversationPrivateMode(id: String): Boolean = false
    /** Persist the conversation's private-mode flag. Default no-op for legacy stores. */
    suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {}
    suspend fun deleteConversation(id: String)
    suspend fun insertConversationMessage(id: String, conversationId: String, seq: Long, turnId: String, role: String, content: String, toolName: String?, toolCallsJson: String?, createdAt: Long)
    suspend fun listConversationMessages(conversationId: String): List<ConversationMessageRecord>
    suspend fun persistedMessageIds(conversationId: String): Set<String>
    suspend fun maxSeqForConversation(conversationId: String): Long
    suspend fun clearConversationMessages(conversationId: String)
    /**
     * The default cap is 20 rows, and conversationId defaults to null.
     */
    suspend fun searchConversationMessages(query: String, conversationId: String? = null, limit: Long = 20): List<ConversationMessageRecord>

    // ── saved images ──
    suspend fun insertMessageImage(record: MessageImageRecord) {}
    /**
     * Defaults to empty, which matches insertMessageImage storing nothing by default.
     */
    suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> = emptyList()
    /**
     * Defaults to empty for the same reason, so a store without image support lists no paths.
     */
    suspend fun messageImagePathsForConversation(conversationId: String): List<String> = emptyList()
    suspend fun deleteMessageImagesForConversation(conversationId: String) {}

    // ── message (transcript) embeddings ──
    suspend fun upsertMessageEmbedding(messageId: String, conversationId: String, businessId: String, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long)
    suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow>
    suspend fun listMessageEmbeddings(conversationId: String? = null, businessId: String? = null): List<MessageEmbeddingRecord>
    suspend fun deleteMessageEmbeddingsForConversation(conversationId: String)

    // ── fine-tune job queue ──

    /**
     * Insert a fine-tune job row. Default false for legacy stores.
     */
    suspend fun insertTrainingJob(job: TrainingJobRecord): Boolean = false

    /** Persist updated state/progress/payload. Default no-op. */
    suspend fun updateTrainingJob(job: TrainingJobRecord) {}

    /**
     * Apply [mutate] to the current stored row and persist the result.
     * Returns the persisted row, or null if missing. Default null.
     */
    suspend fun updateTrainingJobAtomically(id: String, mutate: (TrainingJobRecord) -> TrainingJobRecord): TrainingJobRecord? = null

    /** The job with [id], or null. Default null. */
    suspend fun selectTrainingJob(id: String): TrainingJobRecord? = null

    /**
     * Filtered, paged job list. Default empty.
     */
    suspend fun selectTrainingJobs(
        state: JobState? = null,
        kind: JobKind? = null,
        limit: Long = 50,
        beforeCreatedAt: Long? = null,
    ): List<TrainingJobRecord> = emptyList()

    /**
     * The job matching idempotency key [key], looked up with [sinceMillis], or null.
     * Default null (no dedup on a legacy store).
     */
    suspend fun selectTrainingJobByIdempotencyKey(key: String, sinceMillis: Long): TrainingJobRecord? = null

    // ── fine-tune attempts ──

    /**
     * Insert an attempt row. Default no-op.
     */
    suspend fun insertTrainingAttempt(attempt: TrainingAttemptRecord) {}

    /** Persist an updated attempt. Default no-op. */
    suspend fun updateTrainingAttempt(attempt: TrainingAttemptRecord) {}

    /**
     * Insert or replace an attempt. Default no-op.
     */
    suspend fun upsertTrainingAttempt(attempt: TrainingAttemptRecord) {}

    /** A job's attempts. Default empty. */
    suspend fun selectTrainingAttempts(jobId: String): List<TrainingAttemptRecord> = emptyList()

    // ── fine-tune metrics ──

    /**
     * Batch-insert metric rows. Default no-op.
     */
    suspend fun insertTrainingMetrics(rows: List<TrainingMetricRow>) {}

    /**
     * Metric rows for a job after [afterStep]; optionally filtered by [kind].
     * Default empty.
     */
    suspend fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String? = null): List<TrainingMetricRow> = emptyList()

    /** Drop every metric row for a job. Default no-op. */
    suspend fun deleteTrainingMetricsForJob(jobId: String) {}

    // ── datasets ──

    /** Upsert by id. Default no-op. */
    suspend fun upsertTrainingDataset(dataset: DatasetInfo) {}

    /** Dataset by id, or null. Default null. */
    suspend fun selectTrainingDataset(id: String): DatasetInfo? = null

    /** Every dataset. Default empty. */
    suspend fun selectTrainingDatasets(): List<DatasetInfo> = emptyList()

    // ── model lineage ──

    /** Upsert a lineage row by id. Default no-op. */
    suspend fun upsertLineage(row: LocalModelLineageRow) {}

    /** Mark a lineage row missing. Default no-op. */
    suspend fun markLineageMissing(id: String, updatedAt: Long) {}

    /** Every lineage row. Default empty. */
    suspend fun selectLineage(): List<LocalModelLineageRow> = emptyList()

    /** Lineage row by id, or null. Default null. */
    suspend fun selectLineageById(id: String): LocalModelLineageRow? = null

    /** Lineage rows whose parent model matches [parentModelId]. Default empty. */
    suspend fun selectLineageByParent(parentModelId: String): List<LocalModelLineageRow> = emptyList()

    /** Lineage rows for a job. Default empty. */
    suspend fun selectLineageByJob(jobId: String): List<LocalModelLineageRow> = emptyList()

    // ── model test arena ──

    /** Append a generated test sample; returns the assigned id (0 on the default no-op). */
    suspend fun insertTestSample(sample: ModelTestSample): Long = 0

    /** Samples generated for a model. Default empty. */
    suspend fun selectTestSamples(modelId: String): List<ModelTestSample> = emptyList()

    /** Tag the given sample ids as exported under [datasetId]. Default no-op. */
    suspend fun markTestSamplesExported(ids: List<Long>, datasetId: String) {}
}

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

/**
 * App-facing data API over the code index, knowledge graph, agent runs, usage logs and
 * conversations. Methods with a body are optional for implementations and fall back to
 * an empty result or a no-op.
 */
interface AppDataRepository {
    // MARK: directories
    suspend fun fetchAllDirectories(): List<IndexedDirectory>
    /**
     * Nullable, so callers must handle an id with no directory.
     */
    suspend fun fetchDirectoryById(id: Long): IndexedDirectory?
    suspend fun fetchDirectoryByPath(path: String): IndexedDirectory?
    suspend fun insertDirectory(
        path: String,
        name: String,
        lastIndexed: Long? = null,
        fileCount: Long = 0,
        bookmark: ByteArray? = null
    ): Long
    /**
     * Files of the directory have their own delete, deleteFilesForDirectory.
     */
    suspend fun deleteDirectory(id: Long)
    /**
     * Both values are required on each call. countFilesForDirectory gives the current file count.
     */
    suspend fun updateDirectoryStats(id: Long, lastIndexed: Long?, fileCount: Long)
    /** Persist or clear the stored bookmark for a directory. */
    suspend fun updateDirectoryBookmark(id: Long, bookmark: ByteArray?)

    // MARK: files
    suspend fun fetchFileByPath(fullPath: String): IndexedFile?
    suspend fun fetchFilesByDirectoryId(directoryId: Long): List<IndexedFile>
    /** Lightweight (id, path) listing of a directory's files. */
    suspend fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): List<Pair<Long, String>>
    /** Number of files indexed for a directory. */
    suspend fun countFilesForDirectory(directoryId: Long): Long
    /** full_path → content_hash map for a directory (change-detection). */
    suspend fun existingFileHashes(directoryId: Long): Map<String, String?>
    /** full_path → stat metadata map — change-detection without reading content. */
    suspend fun existingFileMeta(directoryId: Long): Map<String, FileStatMeta>
    /**
     * Writes only the file row. insertFileWithMetadata writes the file together with its symbols,
     * chunks, imports and metrics in one call.
     */
    suspend fun insertFile(
        directoryId: Long,
        relativePath: String,
        fullPath: String,
        content: String?,
        language: String?,
        sizeBytes: Long?,
        modifiedDate: Long?,
        lastIndexed: Long?,
        contentHash: String?
    ): Long
    /**
     * Per-table deletes are separate from this one. deleteFileWithMetadata removes a file and all
     * its metadata together.
     */
    suspend fun deleteFileById(id: Long)
    suspend fun deleteFilesForDirectory(directoryId: Long)
    /**
     * Counts across all directories. The per-directory counts are countFilesForDirectory and
     * symbolCountForDirectory.
     */
    suspend fun totalFileCount(): Long

    // MARK: symbols
    suspend fun insertSymbol(
        fileId: Long,
        name: String,
        kind: String,
        lineNumber: Long?,
        signature: String?,
        endLine: Long?,
        parentSymbolId: Long?
    ): Long
    /**
     * Chunks, type relations, call edges and cross-references all carry symbol ids;
     * deleteFileWithMetadata removes a file together with all of them.
     */
    suspend fun deleteSymbolsForFile(fileId: Long)
    suspend fun totalSymbolCount(): Long
    /** Number of symbols in the files of a directory. */
    suspend fun symbolCountForDirectory(directoryId: Long): Long
    suspend fun symbolsForFile(fileId: Long): List<Symbol>

    // MARK: chunks
    suspend fun insertChunk(
        fileId: Long,
        symbolId: Long?,
        kind: String,
        name: String?,
        startLine: Long,
        endLine: Long,
        content: String,
        parentChunkId: Long?
    ): Long
    suspend fun deleteChunksForFile(fileId: Long)
    suspend fun totalChunkCount(): Long
    /**
     * Rows come back as column → value maps with non-null values, unlike the browse methods. The
     * defaults give the first 50 rows.
     */
    suspend fun listChunks(limit: Long = 50, offset: Long = 0): List<Map<String, String>>
    /**
     * Typed chunks for one file, as opposed to the map rows of listChunks.
     */
    suspend fun listChunksForFile(fileId: Long): List<CodeChunk>
    suspend fun listFilesWithChunks(
        directoryId: Long? = null,
        limit: Long = 500,
        offset: Long = 0
    ): List<FileListResult>
    /**
     * A list, because one symbol name can match several chunks. The variant below narrows it by
     * file path.
     */
    suspend fun getChunkBySymbolName(name: String): List<CodeChunk>
    suspend fun getChunkBySymbolNameAndFile(name: String, fullPath: String): List<CodeChunk>

    // MARK: imports
    suspend fun insertImport(
        fileId: Long,
        importedName: String,
        importedPath: String?,
        kind: String?
    ): Long
    suspend fun deleteImportsForFile(fileId: Long)
    suspend fun getImportsForFile(fileId: Long): List<FileImport>
    /**
     * importedPath is nullable, matching imports stored without a path.
     */
    suspend fun getImportedBy(importedPath: String?, importedName: String): List<String>

    // MARK: file dependencies
    suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long)
    /**
     * Keyed on the source side, the first argument of insertFileDependency.
     */
    suspend fun deleteFileDependenciesForFile(sourceFileId: Long)

    // MARK: searches
    /** Text search over indexed content, optionally filtered by directory and language. */
    suspend fun searchText(
        query: String,
        directoryId: Long? = null,
        language: String? = null,
        limit: Long = 50
    ): List<TextSearchResult>

    /** Symbol search by name, optional kind and directory filters. */
    suspend fun searchSymbols(
        query: String,
        kind: String? = null,
        directoryId: Long? = null,
        limit: Long = 50,
        offset: Long = 0
    ): List<SymbolSearchResult>

    /** Files, optionally filtered by directory, path pattern and language. */
    suspend fun listFiles(
        directoryId: Long? = null,
        pattern: String? = null,
        language: String? = null,
        limit: Long = 100,
        offset: Long = 0
    ): List<FileListResult>

    // MARK: project-level reads
    suspend fun languageCountsForDirectory(directoryId: Long): Map<String, Long>
    /**
     * Looked up by full path, not by file id.
     */
    suspend fun getFileStructure(fullPath: String): List<FileStructureEntry>
    suspend fun getProjectOverview(): ProjectOverview?
    suspend fun symbolCountsByLanguage(): Map<String, Long>
    suspend fun clearAll()

    // MARK: cross-references
    suspend fun insertCrossReference(
        symbolId: Long,
        referencingFileId: Long,
        lineNumber: Long,
        context: String?
    ): Long
    /**
     * Keyed by the file where the reference appears, not by the file defining the symbol.
     */
    suspend fun deleteCrossReferencesForFile(referencingFileId: Long)
    /** Replaces all cross-references recorded for a referencing file. */
    suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>)
    /**
     * Takes a name rather than a symbol id and has no directory scope.
     * findReferencesForSymbolNameInDirectory narrows it to one directory.
     */
    suspend fun findReferencesForSymbolName(name: String): List<CrossReferenceResult>
    /** Cross-references to a symbol name, scoped to a directory. */
    suspend fun findReferencesForSymbolNameInDirectory(
        name: String,
        directoryId: Long
    ): List<CrossReferenceResult>
    /** Number of cross-references to a symbol. */
    suspend fun crossReferenceCountForSymbol(symbolId: Long): Long

    // MARK: type relations (inheritance / implementation)
    suspend fun insertTypeRelation(
        childSymbolId: Long,
        parentName: String,
        parentSymbolId: Long?,
        kind: String
    ): Long
    suspend fun deleteTypeRelationsForFile(fileId: Long)
    /**
     * Keyed by parentName, which insertTypeRelation always requires, unlike the nullable
     * parentSymbolId.
     */
    suspend fun getChildrenOfType(parentName: String): List<TypeChildResult>
    suspend fun getParentsOfType(symbolName: String): List<TypeRelationResult>
    /** Resolve parent-name refs to symbol ids for a directory. */
    suspend fun resolveTypeRelations(directoryId: Long)
    /** Up to `limit` call edges of a directory whose callee is still unresolved; none by default. */
    suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> = emptyList()
    /** Up to `limit` type relations of a directory whose parent is still unresolved; none by default. */
    suspend fun unresolvedTypeRelations(directoryId: Long, limit: Long): List<UnresolvedTypeRelation> = emptyList()
    /** Persist resolved row id → symbol id pairs; no-op by default. */
    suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {}
    /**
     * Both apply defaults are no-ops, matching the unresolved queries that return empty by
     * default, so a resolution pass over the defaults finds nothing and writes nothing.
     */
    suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {}

    // MARK: call graph
    suspend fun insertCallEdge(
        callerSymbolId: Long,
        callerFileId: Long,
        calleeName: String,
        calleeSymbolId: Long?,
        lineNumber: Long
    ): Long
    suspend fun deleteCallEdgesForFile(fileId: Long)
    suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry>
    /**
     * Keyed by name, so it works on every implementation; getCallersForSymbolId returns empty
     * unless overridden.
     */
    suspend fun getCallersForSymbolName(name: String): List<CallGraphEntry>
    /** Callers of a symbol by id; empty by default. */
    suspend fun getCallersForSymbolId(symbolId: Long): List<CallGraphEntry> = emptyList()
    /** Resolve callee-name refs to symbol ids for a directory. */
    suspend fun resolveCallEdges(directoryId: Long)

    // MARK: code metrics
    suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: FileMetrics)
    suspend fun deleteFileMetrics(fileId: Long)
    /**
     * Nullable, so a path may have no stored metrics.
     */
    suspend fun getFileMetricsByPath(fullPath: String): FileMetricsResult?
    suspend fun getFilesAboveComplexity(threshold: Long, limit: Long = 50): List<FileMetricsResult>
    /**
     * directoryId defaults to null, as does getAllFileMetrics below.
     */
    suspend fun getMetricsSummary(directoryId: Long? = null): ProjectMetricsSummary
    suspend fun getAllFileMetrics(directoryId: Long? = null): List<FileMetricsResult>

    // MARK: file dependencies (query)
    suspend fun getDependenciesForFile(fileId: Long): List<DependencyResult>
    suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult>

    // MARK: advanced queries
    suspend fun findUnreferencedSymbols(
        directoryId: Long? = null,
        limit: Long = 200
    ): List<DeadCodeResult>
    /**
     * Nullable result, looked up by symbol name.
     */
    suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult?

    // MARK: browse (paged, read-only rows as column → value maps)
    suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String?>>
    /**
     * Total row count for paging browseImports. With 230 rows and limit 100, offsets 0, 100 and
     * 200 give three pages, the last holding 30.
     */
    suspend fun countImports(): Long
    suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countFileDependencies(): Long
    suspend fun browseCrossReferences(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countCrossReferences(): Long
    suspend fun browseTypeRelations(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countTypeRelations(): Long
    suspend fun browseCallEdges(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countCallEdges(): Long
    suspend fun browseFileMetrics(limit: Long, offset: Long): List<Map<String, String?>>
    suspend fun countFileMetrics(): Long

    // MARK: atomic per-file ops (indexing)
    /**
     * Insert a file together with its symbols, chunks, imports, type relations, call
     * edges and metrics. Returns the new `file_id`.
     */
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

    /** Delete a file and all its metadata. */
    suspend fun deleteFileWithMetadata(fileId: Long)

    /** A symbol with its callers, callees and tests, each capped by the given maximum. */
    suspend fun getSymbolContext(
        name: String,
        maxCallers: Int = 8,
        maxCallees: Int = 8,
        maxTests: Int = 5
    ): SymbolContext?

    // MARK: KG — knowledge graph
    suspend fun upsertEntity(kind: String, name: String, summary: String?, payload: String?): Long
    /**
     * limit is an Int here, while the code-index methods take Long.
     */
    suspend fun listEntities(kind: String?, limit: Int): List<KgEntity>
    /**
     * Returns nothing, unlike upsertEntity, which returns an id.
     */
    suspend fun addRelation(fromId: Long, toId: Long, relation: String, payload: String?)
    suspend fun relatedTo(entityId: Long): List<KgRelation>
    suspend fun findEntity(kind: String, name: String): KgEntity?

    // MARK: KG — team sync
    /** Team entities eligible for push. */
    suspend fun listSyncableEntities(): List<KgEntity>
    /** Overwrite an existing team entity. */
    suspend fun updateTeamEntity(
        id: Long, summary: String?, payload: String?, updatedAt: Long,
        origin: String, remoteId: String?, syncedAt: Long
    )
    /** Insert a team entity pulled from the remote store. */
    suspend fun insertTeamEntity(
        kind: String, name: String, summary: String?, payload: String?,
        createdAt: Long, updatedAt: Long, remoteId: String?, syncedAt: Long
    ): Long
    /** Mark a pushed entity synced (server remote_id + watermark). */
    suspend fun markEntitySynced(id: Long, remoteId: String?, syncedAt: Long)
    /** Delete a team entity. */
    suspend fun deleteTeamEntity(id: Long)
    /** Entities matching `query`, at most `limit`. */
    suspend fun searchEntities(query: String, limit: Int): List<KgEntity>
    /** Sync watermark for a business. */
    suspend fun getKnowledgeSyncState(businessId: String): KnowledgeSyncStateRow?
    /** Store the sync watermark for a business. */
    suspend fun setKnowledgeSyncState(state: KnowledgeSyncStateRow)

    // MARK: agent runs
    suspend fun insertAgentRun(run: AgentRunRecord)
    /**
     * The token, cost and edit counters have no defaults, so every status change must supply all
     * of them. The transcript fields may be left out.
     */
    suspend fun updateAgentRunStatus(
        id: String,
        status: String,
        completedAt: Long?,
        inputTokens: Long,
        outputTokens: Long,
        costMicros: Long,
        editCount: Long,
        transcriptJson: String? = null,
        transcriptPath: String? = null
    )
    suspend fun listAgentRuns(limit: Long = 50): List<AgentRunRecord>
    suspend fun getAgentRunById(id: String): AgentRunRecord?
    /** Runs beyond the `keep` newest — candidates for pruning. */
    suspend fun listAgentRunsBeyond(keep: Long): List<AgentRunPruneCandidate>
    /**
     * Pairs with listAgentRunsBeyond; with keep = 100 and 130 stored runs, the ids of the 30 runs
     * beyond the newest 100 come back to be deleted here.
     */
    suspend fun deleteAgentRunsByIds(ids: List<String>)

    // MARK: model calls (usage log)
    suspend fun insertModelCall(call: ModelCallRecord)
    suspend fun modelCallsSince(since: Long): List<ModelCallRecord>
    /** Aggregated model-call stats since `since`. */
    suspend fun modelCallStatsSince(since: Long): ModelCallStats
    /** Per-model breakdown since `since`. */
    suspend fun modelCallsByModelSince(since: Long): List<ModelCallGroup>
    /**
     * Counts every stored call, with no since bound.
     */
    suspend fun countModelCalls(): Long

    // MARK: tool calls (usage log; no-op / empty by default)
    suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Boolean, tokenEstimate: Long) {}
    /**
     * Default reports zero in all five fields, in line with insertToolCall recording nothing
     * unless overridden.
     */
    suspend fun toolCallStatsSince(since: Long): ToolCallStats = ToolCallStats(0L, 0L, 0L, 0L, 0L)
    suspend fun toolCallsByToolSince(since: Long): List<ToolCallGroup> = emptyList()
    suspend fun countToolCalls(): Long = 0L
    /**
     * No-op unless overridden.
     */
    suspend fun deleteToolCallsBefore(before: Long) {}
    suspend fun clearToolCalls() {}

    // MARK: chunk embeddings
    /** Upsert one chunk's embedding. */
    suspend fun upsertChunkEmbedding(
        chunkId: Long,
        model: String,
        dims: Long,
        vector: ByteArray,
        contentHash: String,
        updatedAt: Long
    )

    /** Stored embedding content hashes for a directory. */
    suspend fun embeddingHashesForDirectory(directoryId: Long): List<EmbeddingHashRow>

    /** Stored chunk embeddings, optionally for one directory. */
    suspend fun listEmbeddings(directoryId: Long? = null): List<ChunkEmbeddingRecord>

    /** One page of embeddings after `afterChunkId`, at most `pageSize`. */
    suspend fun listEmbeddingsPage(
        directoryId: Long?,
        afterChunkId: Long,
        pageSize: Long
    ): List<ChunkEmbeddingRecord>

    /** Drop embeddings for a file. */
    suspend fun deleteEmbeddingsForFile(fileId: Long)

    /** Number of stored chunk embeddings. */
    suspend fun countEmbeddings(): Long

    // MARK: conversations
    suspend fun upsertConversation(
        id: String, title: String, createdAt: Long, updatedAt: Long, messageCount: Long,
        businessId: String, workspaceId: String
    )
    suspend fun updateConversationTitle(id: String, title: String, updatedAt: Long)
    suspend fun updateConversationCount(id: String, messageCount: Long, updatedAt: Long)
    suspend fun listConversations(): List<ConversationRecord>
    /**
     * Default reads false and the setter below is a no-op, so without an override a conversation
     * set to private still reads back as not private.
     */
    suspend fun getConversationPrivateMode(id: String): Boolean = false
    suspend fun setConversationPrivateMode(id: String, privateMode: Boolean, updatedAt: Long) {}
    /**
     * Messages, message embeddings and image references each have their own delete calls in this
     * interface.
     */
    suspend fun deleteConversation(id: String)
    suspend fun insertConversationMessage(
        id: String, conversationId: String, seq: Long, turnId: String, role: String,
        content: String, toolName: String?, toolCallsJson: String?, createdAt: Long
    )
    suspend fun listConversationMessages(conversationId: String): List<ConversationMessageRecord>
    /**
     * A Set lets callers test whether a message id is already stored before inserting it.
     */
    suspend fun persistedMessageIds(conversationId: String): Set<String>
    /**
     * Highest seq stored for the conversation; seq is supplied by the caller of
     * insertConversationMessage.
     */
    suspend fun maxSeqForConversation(conversationId: String): Long
    /**
     * Clears messages only by conversation id. deleteConversation is the separate call for the
     * conversation itself.
     */
    suspend fun clearConversationMessages(conversationId: String)
    /** Search persisted messages; a null `conversationId` searches all conversations. */
    suspend fun searchConversationMessages(
        query: String,
        conversationId: String? = null,
        limit: Long = 20
    ): List<ConversationMessageRecord>

    // MARK: message embeddings
    /** Upsert one message's embedding. */
    suspend fun upsertMessageEmbedding(
        messageId: String,
        conversationId: String,
        businessId: String,
        model: String,
        dims: Long,
        vector: ByteArray,
        contentHash: String,
        updatedAt: Long
    )

    /** Stored message embedding hashes for a conversation. */
    suspend fun messageEmbeddingHashes(conversationId: String): List<MessageEmbeddingHashRow>

    /** Message embeddings, scoped by conversation or business. */
    suspend fun listMessageEmbeddings(
        conversationId: String? = null,
        businessId: String? = null
    ): List<MessageEmbeddingRecord>

    /** Drop a conversation's message embeddings. */
    suspend fun deleteMessageEmbeddingsForConversation(conversationId: String)

    // MARK: message images (no-op / empty by default)
    /** Store one image reference for a message. */
    suspend fun insertMessageImage(record: MessageImageRecord) {}

    /** A conversation's image references. */
    suspend fun listMessageImagesForConversation(conversationId: String): List<MessageImageRecord> = emptyList()

    /** File paths of the images a conversation references. */
    suspend fun messageImagePathsForConversation(conversationId: String): List<String> = emptyList()

    /** Drop a conversation's image references. */
    suspend fun deleteMessageImagesForConversation(conversationId: String) {}
}

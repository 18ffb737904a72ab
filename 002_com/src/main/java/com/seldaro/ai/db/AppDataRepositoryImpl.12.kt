package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import com.seldaro.ai.model.CallGraphEntry
import com.seldaro.ai.parser.FileMetrics

// Call-graph, type-relation and file-metrics data operations: they run queries
// through the database's query set and map the rows to the app's models.
class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // ── File metrics ──────────────────────────────────────────────────────────

    override suspend fun insertOrReplaceFileMetrics(fileId: Long, metrics: FileMetrics) {
        // Int counts are widened to Long to match the query's parameters; avgFunctionLength passes
        // through unchanged.
        getQ().insertOrReplaceFileMetrics(
            fileId                = fileId,
            totalLines            = metrics.totalLines.toLong(),
            codeLines             = metrics.codeLines.toLong(),
            commentLines          = metrics.commentLines.toLong(),
            blankLines            = metrics.blankLines.toLong(),
            cyclomaticComplexity  = metrics.cyclomaticComplexity.toLong(),
            maxFunctionComplexity = metrics.maxFunctionComplexity.toLong(),
            functionCount         = metrics.functionCount.toLong(),
            classCount            = metrics.classCount.toLong(),
            avgFunctionLength     = metrics.avgFunctionLength
        )
    }

    // ── Call graph ────────────────────────────────────────────────────────────

    override suspend fun deleteCallEdgesForFile(fileId: Long) {
        getQ().deleteCallEdgesForFile(fileId)
    }

    override suspend fun unresolvedCallEdges(directoryId: Long, limit: Long): List<UnresolvedCallEdge> =
        getQ().unresolvedCallEdgesForDirectory(directoryId, limit).awaitAsList()
            .map { UnresolvedCallEdge(it.id, it.callerFileId, it.calleeName) }

    override suspend fun applyCallEdgeResolutions(resolved: Map<Long, Long>) {
        // An empty map returns before opening a transaction; otherwise all updates commit together
        // or none do.
        if (resolved.isEmpty()) return
        // Each entry maps an unresolved call edge id to the symbol it resolved to.
        database.transaction {
            // Both ids are Long, so swapping them still compiles; resolveCallEdge takes the
            // resolved symbol id first and the edge id second.
            resolved.forEach { (edgeId, symbolId) ->
                getQ().resolveCallEdge(symbolId, edgeId)
            }
        }
    }

    override suspend fun getCallersForSymbolName(name: String): List<CallGraphEntry> =
        getQ().getCallersForSymbolName(name).awaitAsList().map {
            // toInt keeps only the low 32 bits, so a line number above Int.MAX_VALUE would wrap.
            CallGraphEntry(it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), it.callerSignature)
        }

    override suspend fun getCalleesForSymbol(symbolId: Long): List<CallGraphEntry> =
        getQ().getCalleesForSymbol(symbolId).awaitAsList().map {
            // This row has no caller kind or signature, and callerFile fills both the full and the
            // relative path.
            CallGraphEntry(it.calleeName, null, it.callerFile, it.callerFile, it.lineNumber.toInt(), null)
        }

    override suspend fun getCallersForSymbolId(symbolId: Long): List<CallGraphEntry> =
        getQ().getCallersForSymbolId(symbolId).awaitAsList().map {
            CallGraphEntry(it.callerName, it.callerKind, it.fullPath, it.relativePath, it.callLine.toInt(), null)
        }

    override suspend fun resolveCallEdges(directoryId: Long) {}

    override suspend fun unresolvedTypeRelations(
        directoryId: Long,
        limit: Long
    ): List<UnresolvedTypeRelation> =
        getQ().unresolvedTypeRelationsForDirectory(directoryId, limit)
            .awaitAsList()
            .map { UnresolvedTypeRelation(it.id, it.childFileId, it.parentName) }

    override suspend fun applyTypeRelationResolutions(resolved: Map<Long, Long>) {
        if (resolved.isEmpty()) return
        // Each entry maps an unresolved type relation id to the parent it resolved to.
        database.transaction {
            // As with call edges, the parent id goes first and the relation id second; both are
            // Long, so a swap would not be caught at compile time.
            resolved.forEach { (relationId, parentId) ->
                getQ().resolveTypeRelation(parentId, relationId)
            }
        }
    }
}

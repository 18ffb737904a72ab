package com.seldaro.ai.db

import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.DeadCodeResult
import com.seldaro.ai.model.DependencyResult
import com.seldaro.ai.model.ImpactAnalysisResult

class AppDataRepositoryImpl : AppDataRepository {

    override suspend fun getDependentsOfFile(fileId: Long): List<DependencyResult> =
        q.getDependentsOfFile(fileId).awaitAsList()
            .map { DependencyResult(it.fullPath, it.relativePath) }

    override suspend fun findUnreferencedSymbols(directoryId: Long?, limit: Long): List<DeadCodeResult> {
        // A null directoryId searches without a directory filter. Both branches map rows the same
        // way, narrowing lineNumber to Int and leaving a missing line null.
        return if (directoryId != null) {
            q.findUnreferencedSymbolsForDirectory(directoryId, limit).awaitAsList()
                .map { DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature) }
        } else {
            q.findUnreferencedSymbols(limit).awaitAsList()
                .map { DeadCodeResult(it.name, it.kind, it.fullPath, it.relativePath, it.lineNumber?.toInt(), it.signature) }
        }
    }

    override suspend fun analyzeImpact(symbolName: String): ImpactAnalysisResult {
        val usages = findReferencesForSymbolName(symbolName)
        val callers = getCallersForSymbolName(symbolName)
        // Files touched either by references or by callers of the symbol
        val affectedFiles = (usages.map { it.filePath } + callers.map { it.filePath }).toSet()
        // Risk grows with the number of distinct files, so a file reached both by a reference and
        // by a caller counts once. More than 20 is CRITICAL, 11 to 20 HIGH, 4 to 10 MEDIUM, and 0
        // to 3 LOW, so a symbol with no usages is LOW. For example, 4 files gives MEDIUM.
        val riskLevel = when {
            affectedFiles.size > 20 -> "CRITICAL"
            affectedFiles.size > 10 -> "HIGH"
            affectedFiles.size > 3 -> "MEDIUM"
            else -> "LOW"
        }
        // The counts are full totals, but the usage and caller lists keep only the first 10 of
        // each.
        return ImpactAnalysisResult(
            symbolName,
            usages.size,
            callers.size,
            affectedFiles.size,
            riskLevel,
            usages.take(10),
            callers.take(10),
        )
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // Imports and file dependencies
    // ══════════════════════════════════════════════════════════════════════════════

    override suspend fun browseImports(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseImports(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "fileId" to row.fileId.toString(),
                "importedName" to row.importedName,
                "importedPath" to (row.importedPath ?: ""),
                "kind" to (row.kind ?: ""),
                "relativePath" to row.relativePath,
            )
        }

    override suspend fun countImports(): Long =
        q.countImports().awaitAsOne()

    override suspend fun browseFileDependencies(limit: Long, offset: Long): List<Map<String, String>> =
        q.browseFileDependencies(limit, offset).awaitAsList().map { row ->
            mapOf(
                "id" to row.id.toString(),
                "sourceFileId" to row.sourceFileId.toString(),
                "targetFileId" to row.targetFileId.toString(),
                "sourcePath" to row.sourcePath,
                "targetPath" to row.targetPath,
            )
        }

    override suspend fun countFileDependencies(): Long =
        q.countFileDependencies().awaitAsOne()
}

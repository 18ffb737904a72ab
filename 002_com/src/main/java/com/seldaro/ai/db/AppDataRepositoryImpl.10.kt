package com.seldaro.ai.db

import com.seldaro.ai.platform.Logger

class AppDataRepositoryImpl(
    private val database: SeldaroDatabase
) : AppDataRepository {

    // CrossReference operations
    override suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String?) = database.transactionWithResult {
        getQ().insertCrossReference(symbolId, referencingFileId, lineNumber, context)
        // Read inside the same transaction so the id belongs to the row just inserted.
        lastInsertRowId(this)
    }
    override suspend fun deleteCrossReferencesForFile(referencingFileId: Long) {
        getQ().deleteCrossReferencesForFile(referencingFileId)
    }
    override suspend fun replaceCrossReferencesForFile(referencingFileId: Long, references: List<CrossReferenceInsert>) {
        // Keeps the first entry per symbol and line; later duplicates and their context are
        // dropped.
        val deduped = references.distinctBy { it.symbolId to it.lineNumber }
        // Delete and inserts share one transaction, so a failure keeps the file's previous
        // references.
        database.transaction {
            getQ().deleteCrossReferencesForFile(referencingFileId)
            deduped.forEach { reference ->
                getQ().insertCrossReference(reference.symbolId, referencingFileId, reference.lineNumber, reference.context)
            }
        }
    }
    override suspend fun deleteFileWithMetadata(fileId: Long) {
        try {
            database.transaction {
                // Cross-references go first, ahead of the symbols deleted below
                getQ().deleteCrossReferencesForFile(fileId)
                
                // Delete other metrics and related data
                getQ().deleteCallEdgesForFile(fileId)
                getQ().deleteCrossReferencesForSymbol(fileId)
                getQ().deleteTypeRelationsForFile(fileId)
                getQ().deleteFileMetrics(fileId)
                getQ().deleteEmbeddingsForFile(fileId)
                getQ().deleteChunksForFile(fileId)
                getQ().deleteSymbolsForFile(fileId)
                getQ().deleteImportsForFile(fileId)
                getQ().deleteFileDependenciesForFile(fileId)
                // The file row goes last, after every row keyed to it.
                getQ().deleteFileById(fileId)
            }
        } catch (e: Exception) {
            Logger.e("AppDataRepository", "deleteFileWithMetadata FK violation for fileId=$fileId", e)
            // Rethrown so callers see the failure; the transaction has already rolled back.
            throw e
        }
    }
}

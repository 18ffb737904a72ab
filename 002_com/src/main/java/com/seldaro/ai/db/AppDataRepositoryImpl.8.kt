package com.seldaro.ai.db

import com.seldaro.ai.platform.Logger

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    // Empties every table inside one database transaction and logs any failure.
    override suspend fun clearAll() {
        try {
            // If any clear throws, the transaction rolls back, so no table is left emptied on its
            // own.
            database.transaction {
                getQ().clearChunkEmbeddings()
                getQ().clearCrossReferences()
                getQ().clearTypeRelations()
                getQ().clearCallEdges()
                getQ().clearFileMetrics()
                getQ().clearChunks()
                getQ().clearSymbols()
                getQ().clearImports()
                getQ().clearFileDependencies()
                getQ().clearAllFiles()
                getQ().clearAllDirectories()
            }
        } catch (e: Exception) {
            Logger.e("AppDataRepository", "clearAll failed", e)
            // Rethrown after logging so the caller still sees the failure.
            throw e
        }
    }

}

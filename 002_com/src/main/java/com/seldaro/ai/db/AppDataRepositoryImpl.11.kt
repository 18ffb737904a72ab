package com.seldaro.ai.db

import app.cash.sqldelight.TransactionCallbacks
import app.cash.sqldelight.async.coroutines.awaitAsList
import app.cash.sqldelight.async.coroutines.awaitAsOne
import com.seldaro.ai.model.CrossReferenceResult
import com.seldaro.ai.model.TypeChildResult
import com.seldaro.ai.model.TypeRelationResult

class AppDataRepositoryImpl(private val database: SeldaroDatabase) : AppDataRepository {

    override suspend fun findReferencesForSymbolName(name: String) =
        q.findReferencesForSymbolName(name).awaitAsList().map {
            // Line numbers arrive as Long and are narrowed to Int, so values above Int.MAX_VALUE
            // would wrap.
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }

    override suspend fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long) =
        q.findReferencesForSymbolNameInDirectory(name, directoryId).awaitAsList().map {
            CrossReferenceResult(it.symbolName, it.symbolKind, it.fullPath, it.relativePath, it.lineNumber.toInt(), it.context)
        }

    override suspend fun crossReferenceCountForSymbol(symbolId: Long) =
        q.crossReferenceCountForSymbol(symbolId).awaitAsOne()

    override suspend fun insertTypeRelation(
        childSymbolId: Long, parentName: String, parentSymbolId: Long?, kind: String
    ): Long = database.transactionWithResult {
        q.insertTypeRelation(childSymbolId, parentName, parentSymbolId, kind)
        // Read inside the same transaction as the insert, so the id returned belongs to the row
        // this call just wrote.
        lastInsertRowId(this@transactionWithResult as TransactionCallbacks)
    }

    override suspend fun deleteTypeRelationsForFile(fileId: Long) {
        q.deleteTypeRelationsForFile(fileId)
    }

    override suspend fun getChildrenOfType(parentName: String) =
        q.getChildrenOfType(parentName).awaitAsList().map {
            TypeChildResult(
                childName = it.childName,
                childKind = it.childKind,
                lineNumber = it.lineNumber?.toInt(),
                signature = it.signature,
                fullPath = it.fullPath,
                relativePath = it.relativePath,
                relationKind = it.relationKind
            )
        }

    override suspend fun getParentsOfType(symbolName: String) =
        q.getParentsOfType(symbolName).awaitAsList().map {
            // Only the parent name and relation kind come from the query; the other four fields
            // are always null here.
            TypeRelationResult(it.parentName, it.relationKind, null, null, null, null)
        }

    override suspend fun resolveTypeRelations(directoryId: Long) {
        // Nothing is resolved here; parent symbol ids stay as inserted.
    }

    override suspend fun insertCallEdge(
        callerSymbolId: Long, callerFileId: Long,
        calleeName: String, calleeSymbolId: Long?, lineNumber: Long
    ): Long = database.transactionWithResult {
        q.insertCallEdge(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber)
        // As with type relations, the id is read before the transaction ends so it matches this
        // edge.
        lastInsertRowId(this@transactionWithResult as TransactionCallbacks)
    }

}

/*
 * Runs every SQL statement the app uses against a SQLDelight SqlDriver: the code index (files,
 * symbols, chunks, call and type edges), embeddings, conversations, usage logs, knowledge-graph
 * entities and the training-job tables. Every read goes through the private query helper, which
 * builds a Query whose listeners attach to the driver under the table names it reads. Every write
 * goes through exec, which awaits the driver and then names the tables it wrote through
 * notifyQueries, so live queries over those tables re-run. The driver and the transaction state
 * come from SuspendingTransacterImpl and are shared by all methods. Some methods depend on call
 * order: lastInsertRowId must run on the connection that did the insert, and the per-file deletes
 * that use subqueries must run before the symbols or chunks they look up are removed.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.SuspendingTransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The query set over the tables of SeldaroDatabase.sql, in the form SQLDelight 2 generates for
 * an asynchronous database: each read returns a [Query] to await, each statement is a suspend call
 * that returns the driver's row count and notifies the listeners of the tables it writes. Values
 * are always bound as parameters.
 */
public class SeldaroAIQueries(
  driver: SqlDriver,
) : SuspendingTransacterImpl(driver) {
  /**
   * Builds a Query for one fixed statement; `identifier` lets the driver reuse a prepared
   * statement, `tables` decides which writes wake its listeners, `parameters` is the placeholder
   * count and `binders` fills them (null when there are none). `mapper` turns one cursor row into
   * T and is passed to the Query base class, which uses it to build results when the caller asks
   * for one row or a list.
   */
  private fun <T : Any> query(
    identifier: Int?,
    tables: Array<String>,
    sql: String,
    parameters: Int,
    binders: (SqlPreparedStatement.() -> Unit)?,
    mapper: (SqlCursor) -> T,
  ): Query<T> = object : Query<T>(mapper) {
    // Registers the listener on the driver for every table in `tables`, so a notice for any one of
    // them marks this query's results as stale; an empty array registers on no table.
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    // Must receive the same listener and the same table list as addListener, or the driver keeps a
    // registration that nothing removes.
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    // The `mapper` here shadows the row mapper of query: it is the result-building function that
    // the Query base class supplies for each awaiting call, and the driver runs the statement,
    // applies the binders and hands it the cursor.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier, sql, mapper, parameters, binders)
  }

  /**
   * Shared path for every INSERT, UPDATE and DELETE; it returns the row count the driver reports
   * and then notifies listeners of `tables`, so the list given must cover every table the
   * statement changes or live queries over the missing one go stale.
   */
  private suspend fun exec(
    identifier: Int?,
    sql: String,
    parameters: Int,
    tables: Array<String>,
    binders: (SqlPreparedStatement.() -> Unit)?,
  ): Long {
    // Waits for the asynchronous driver to finish the statement before notifying, so listeners
    // never re-query ahead of the write; if the statement throws, no notice is sent.
    val result = driver.execute(identifier, sql, parameters, binders).await()
    // Statements whose SQL text depends on a collection size pass a null identifier, so the SQL
    // string's hash stands in as the key for the notice. Inside a transaction the library holds
    // the notice until commit; outside one it fires at once.
    notifyQueries(identifier ?: sql.hashCode()) { emit -> tables.forEach(emit) }
    // The count comes from the driver as the number of rows changed; for INSERT OR IGNORE a
    // skipped row gives 0, which a caller can test.
    return result
  }

  /**
   * Offset paging over call edges in id order, with caller name and file path joined in; limit 50
   * with offset 100 returns the 101st to 150th edges. Edges whose caller symbol or caller file is
   * missing drop out of the join, and calleeSymbolId is the one nullable id.
   */
  public fun browseCallEdges(limit: Long, offset: Long): Query<BrowseCallEdges> =
      query(0, arrayOf("call_edges", "symbols", "files"), "SELECT ce.id, ce.callerSymbolId, ce.calleeName, ce.calleeSymbolId, ce.lineNumber, s.name AS callerName, f.relativePath FROM call_edges ce JOIN symbols s ON s.id = ce.callerSymbolId JOIN files f ON f.id = ce.callerFileId ORDER BY ce.id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseCallEdges(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getLong(4)!!, cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Offset paging over cross references in id order; context may be null, and the symbol name and
   * referencing file path come from the inner joins, so a reference to a deleted symbol or file is
   * left out.
   */
  public fun browseCrossReferences(limit: Long, offset: Long): Query<BrowseCrossReferences> =
      query(1, arrayOf("cross_references", "symbols", "files"), "SELECT cr.id, cr.symbolId, cr.referencingFileId, cr.lineNumber, cr.context, s.name AS symbolName, f.relativePath FROM cross_references cr JOIN symbols s ON s.id = cr.symbolId JOIN files f ON f.id = cr.referencingFileId ORDER BY cr.id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseCrossReferences(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Joins `files` twice, once under sf for the source and once under tf for the target, so each
   * row carries both paths; pages in dependency id order.
   */
  public fun browseFileDependencies(limit: Long, offset: Long): Query<BrowseFileDependencies> =
      query(2, arrayOf("file_dependencies", "files"), "SELECT d.id, d.sourceFileId, d.targetFileId, sf.relativePath AS sourcePath, tf.relativePath AS targetPath FROM file_dependencies d JOIN files sf ON sf.id = d.sourceFileId JOIN files tf ON tf.id = d.targetFileId ORDER BY d.id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseFileDependencies(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getString(4)!!)
      }

  /**
   * Pages file metrics in relativePath order rather than by id, so the page boundaries move when
   * files are added or removed; language is the only nullable column.
   */
  public fun browseFileMetrics(limit: Long, offset: Long): Query<BrowseFileMetrics> =
      query(3, arrayOf("file_metrics", "files"), "SELECT fm.id, fm.fileId, fm.totalLines, fm.codeLines, fm.commentLines, fm.blankLines, fm.cyclomaticComplexity, fm.functionCount, fm.classCount, f.relativePath, f.language FROM file_metrics fm JOIN files f ON f.id = fm.fileId ORDER BY f.relativePath LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseFileMetrics(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getString(9)!!, cursor.getString(10))
      }

  /**
   * Offset paging over imports in id order; importedPath and kind are read as nullable, while
   * importedName and the joined relativePath must be non-null or mapping throws.
   */
  public fun browseImports(limit: Long, offset: Long): Query<BrowseImports> =
      query(4, arrayOf("imports", "files"), "SELECT i.id, i.fileId, i.importedName, i.importedPath, i.kind, f.relativePath FROM imports i JOIN files f ON f.id = i.fileId ORDER BY i.id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseImports(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getString(5)!!)
      }

  /**
   * The file path comes through the child symbol's file, not from the relation row, so a relation
   * whose child symbol is gone is not returned; parentSymbolId stays null until the relation is
   * resolved.
   */
  public fun browseTypeRelations(limit: Long, offset: Long): Query<BrowseTypeRelations> =
      query(5, arrayOf("type_relations", "symbols", "files"), "SELECT tr.id, tr.childSymbolId, tr.parentName, tr.parentSymbolId, tr.kind, s.name AS childName, f.relativePath FROM type_relations tr JOIN symbols s ON s.id = tr.childSymbolId JOIN files f ON f.id = s.fileId ORDER BY tr.id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        BrowseTypeRelations(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Lists each distinct callee name and kind of the symbols named `name`. The ON clause matches a
   * callee by resolved id, or by name when the edge has no id yet, so an unresolved edge joins
   * every symbol of that name. Rows whose callee is named `name_` are dropped; passing the
   * caller's own name excludes recursion. Example: edges a→b (resolved) and a→c (unresolved, two
   * symbols named c of kinds function and method) with name "a" and name_ "a" give (b, …), (c,
   * function), (c, method), capped at `limit`.
   */
  public fun calleesForSymbol(name: String, name_: String, limit: Long): Query<CalleesForSymbol> =
      query(6, arrayOf("call_edges", "symbols"), "SELECT DISTINCT callee.name, callee.kind FROM call_edges ce JOIN symbols caller ON caller.id = ce.callerSymbolId JOIN symbols callee ON callee.id = ce.calleeSymbolId OR (ce.calleeSymbolId IS NULL AND callee.name = ce.calleeName) WHERE caller.name = ? AND callee.name <> ? LIMIT ?", 3, { bindString(0, name); bindString(1, name_); bindLong(2, limit) }) { cursor ->
        CalleesForSymbol(cursor.getString(0)!!, cursor.getString(1)!!)
      }

  /**
   * Matches edges by the raw calleeName text alone, so unresolved edges count too, and a call to
   * any symbol with that name is included. Rows sort by file then line; context is the caller's
   * signature and may be null.
   */
  public fun callersForSymbol(name: String, limit: Long): Query<CallersForSymbol> =
      query(7, arrayOf("call_edges", "symbols", "files"), "SELECT f.fullPath, f.relativePath, ce.lineNumber, caller.signature AS context FROM call_edges ce JOIN symbols caller ON caller.id = ce.callerSymbolId JOIN files f ON f.id = ce.callerFileId WHERE ce.calleeName = ? ORDER BY f.relativePath, ce.lineNumber LIMIT ?", 2, { bindString(0, name); bindLong(1, limit) }) { cursor ->
        CallersForSymbol(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3))
      }

  /**
   * Returns at most one chunk: the lowest-id chunk with that exact name, together with the full
   * path of its file; symbolId, name and parentChunkId are nullable.
   */
  public fun chunkForSymbolName(name: String): Query<ChunkForSymbolName> =
      query(8, arrayOf("chunks", "files"), "SELECT c.id, c.fileId, c.symbolId, c.kind, c.name, c.startLine, c.endLine, c.content, c.parentChunkId, f.fullPath AS filePath FROM chunks c JOIN files f ON f.id = c.fileId WHERE c.name = ? ORDER BY c.id LIMIT 1", 1, { bindString(0, name) }) { cursor ->
        ChunkForSymbolName(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getLong(8), cursor.getString(9)!!)
      }

  /**
   * Empties `directories` and notifies only that table; rows in other tables that point at
   * directories are not touched by this statement.
   */
  public suspend fun clearAllDirectories(): Long =
      exec(9, "DELETE FROM directories", 0, arrayOf("directories"), null)

  /**
   * Deletes every file row; symbols, chunks and the other per-file tables are cleared by their own
   * calls.
   */
  public suspend fun clearAllFiles(): Long =
      exec(10, "DELETE FROM files", 0, arrayOf("files"), null)

  /**
   * Removes every call edge; countCallEdges and the call-graph queries see zero rows after
   * listeners re-run.
   */
  public suspend fun clearCallEdges(): Long =
      exec(11, "DELETE FROM call_edges", 0, arrayOf("call_edges"), null)

  /**
   * Removes every chunk embedding, so the embedding list queries return nothing until vectors are
   * stored again through upsertChunkEmbedding.
   */
  public suspend fun clearChunkEmbeddings(): Long =
      exec(12, "DELETE FROM chunk_embeddings", 0, arrayOf("chunk_embeddings"), null)

  /**
   * Removes every chunk; deleteEmbeddingsForFile looks up chunks to find embeddings, so embeddings
   * are best cleared first or together.
   */
  public suspend fun clearChunks(): Long =
      exec(13, "DELETE FROM chunks", 0, arrayOf("chunks"), null)

  /**
   * Removes every cross reference across all directories.
   */
  public suspend fun clearCrossReferences(): Long =
      exec(14, "DELETE FROM cross_references", 0, arrayOf("cross_references"), null)

  /**
   * Removes every file dependency row.
   */
  public suspend fun clearFileDependencies(): Long =
      exec(15, "DELETE FROM file_dependencies", 0, arrayOf("file_dependencies"), null)

  /**
   * Removes every metrics row; summary queries then report a file count of 0 and null sums.
   */
  public suspend fun clearFileMetrics(): Long =
      exec(16, "DELETE FROM file_metrics", 0, arrayOf("file_metrics"), null)

  /**
   * Removes every import row.
   */
  public suspend fun clearImports(): Long =
      exec(17, "DELETE FROM imports", 0, arrayOf("imports"), null)

  /**
   * Removes every symbol; the per-file deletes of cross references and type relations find symbols
   * through a subquery and have nothing to match once this has run.
   */
  public suspend fun clearSymbols(): Long =
      exec(18, "DELETE FROM symbols", 0, arrayOf("symbols"), null)

  /**
   * Removes the whole tool-call log; deleteToolCallsBefore is the call that keeps recent rows.
   */
  public suspend fun clearToolCalls(): Long =
      exec(19, "DELETE FROM mcp_tool_calls", 0, arrayOf("mcp_tool_calls"), null)

  /**
   * Removes every type relation, resolved or not.
   */
  public suspend fun clearTypeRelations(): Long =
      exec(20, "DELETE FROM type_relations", 0, arrayOf("type_relations"), null)

  /**
   * COUNT(*) always yields exactly one row, so the non-null read cannot fail; an empty table gives
   * 0.
   */
  public fun countCallEdges(): Query<Long> =
      query(21, arrayOf("call_edges"), "SELECT COUNT(*) FROM call_edges", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of cross references across all directories.
   */
  public fun countCrossReferences(): Query<Long> =
      query(22, arrayOf("cross_references"), "SELECT COUNT(*) FROM cross_references", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of stored chunk embeddings, whatever their model.
   */
  public fun countEmbeddings(): Query<Long> =
      query(23, arrayOf("chunk_embeddings"), "SELECT COUNT(*) FROM chunk_embeddings", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of file dependency rows.
   */
  public fun countFileDependencies(): Query<Long> =
      query(24, arrayOf("file_dependencies"), "SELECT COUNT(*) FROM file_dependencies", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of metrics rows, which is the number of files with metrics.
   */
  public fun countFileMetrics(): Query<Long> =
      query(25, arrayOf("file_metrics"), "SELECT COUNT(*) FROM file_metrics", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of import rows.
   */
  public fun countImports(): Query<Long> =
      query(26, arrayOf("imports"), "SELECT COUNT(*) FROM imports", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of every logged model call, with no time window; modelCallStatsSince applies
   * one.
   */
  public fun countModelCalls(): Query<Long> =
      query(27, arrayOf("ai_model_calls"), "SELECT COUNT(*) FROM ai_model_calls", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of logged tool calls, with no time window.
   */
  public fun countToolCalls(): Query<Long> =
      query(28, arrayOf("mcp_tool_calls"), "SELECT COUNT(*) FROM mcp_tool_calls", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of type relations, resolved or not.
   */
  public fun countTypeRelations(): Query<Long> =
      query(29, arrayOf("type_relations"), "SELECT COUNT(*) FROM type_relations", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of all chunks in every directory.
   */
  public fun totalChunkCount(): Query<Long> =
      query(30, arrayOf("chunks"), "SELECT COUNT(*) FROM chunks", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of all files in every directory.
   */
  public fun totalFileCount(): Query<Long> =
      query(31, arrayOf("files"), "SELECT COUNT(*) FROM files", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * One-row count of all symbols in every directory.
   */
  public fun totalSymbolCount(): Query<Long> =
      query(32, arrayOf("symbols"), "SELECT COUNT(*) FROM symbols", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * Counts files of one directory; an unknown id gives 0 rather than no row.
   */
  public fun countFilesForDirectory(directoryId: Long): Query<Long> =
      query(33, arrayOf("files"), "SELECT COUNT(*) FROM files WHERE directoryId = ?", 1, { bindLong(0, directoryId) }) { cursor -> cursor.getLong(0)!! }

  /**
   * Counts cross references that carry this symbol id; name-only matches are not included.
   */
  public fun crossReferenceCountForSymbol(symbolId: Long): Query<Long> =
      query(34, arrayOf("cross_references"), "SELECT COUNT(*) FROM cross_references WHERE symbolId = ?", 1, { bindLong(0, symbolId) }) { cursor -> cursor.getLong(0)!! }

  /**
   * The SQL is rebuilt for each call because the IN list has one placeholder per id: three ids
   * give "IN (?,?,?)" bound at indexes 0 to 2. Its text changes with the size, so the identifier
   * is null and the statement is not cached. An empty collection yields an empty IN list, which
   * SQLite treats as matching no row.
   */
  public suspend fun deleteAgentRunsByIds(id: Collection<String>): Long =
      exec(null, """DELETE FROM agent_runs WHERE id IN ${createArguments(id.size)}""", 0 + id.size, arrayOf("agent_runs"), { id.forEachIndexed { index, value -> bindString(0 + index, value) } })

  /**
   * Deletes the edges whose caller is in this file; edges from other files that call into it stay,
   * with any calleeSymbolId they hold.
   */
  public suspend fun deleteCallEdgesForFile(fileId: Long): Long =
      exec(36, "DELETE FROM call_edges WHERE callerFileId = ?", 1, arrayOf("call_edges"), { bindLong(0, fileId) })

  /**
   * Deletes the file's chunks; run deleteEmbeddingsForFile first, since its subquery finds
   * embeddings through these chunk rows.
   */
  public suspend fun deleteChunksForFile(fileId: Long): Long =
      exec(37, "DELETE FROM chunks WHERE fileId = ?", 1, arrayOf("chunks"), { bindLong(0, fileId) })

  /**
   * Deletes only the conversation row; messages, images and message embeddings have their own
   * delete calls keyed by conversationId.
   */
  public suspend fun deleteConversation(id: String): Long =
      exec(38, "DELETE FROM conversations WHERE id = ?", 1, arrayOf("conversations"), { bindString(0, id) })

  /**
   * Removes references made from inside this file, matched on referencingFileId.
   */
  public suspend fun deleteCrossReferencesForFile(referencingFileId: Long): Long =
      exec(39, "DELETE FROM cross_references WHERE referencingFileId = ?", 1, arrayOf("cross_references"), { bindLong(0, referencingFileId) })

  /**
   * Despite taking a file id, this removes references to any symbol declared in that file,
   * wherever the reference sits. The subquery reads `symbols`, so it must run before
   * deleteSymbolsForFile for the same file or it matches nothing.
   */
  public suspend fun deleteCrossReferencesForSymbol(fileId: Long): Long =
      exec(40, "DELETE FROM cross_references WHERE symbolId IN (SELECT id FROM symbols WHERE fileId = ?)", 1, arrayOf("cross_references"), { bindLong(0, fileId) })

  /**
   * Deletes one directory row by id; its files are removed separately through
   * deleteFilesForDirectory.
   */
  public suspend fun deleteDirectory(id: Long): Long =
      exec(41, "DELETE FROM directories WHERE id = ?", 1, arrayOf("directories"), { bindLong(0, id) })

  /**
   * Finds the file's embeddings through its chunk ids; once deleteChunksForFile has run, this
   * subquery is empty and the embeddings stay.
   */
  public suspend fun deleteEmbeddingsForFile(fileId: Long): Long =
      exec(42, "DELETE FROM chunk_embeddings WHERE chunkId IN (SELECT id FROM chunks WHERE fileId = ?)", 1, arrayOf("chunk_embeddings"), { bindLong(0, fileId) })

  /**
   * Deletes one file row; a missing id returns 0.
   */
  public suspend fun deleteFileById(id: Long): Long =
      exec(43, "DELETE FROM files WHERE id = ?", 1, arrayOf("files"), { bindLong(0, id) })

  /**
   * Removes the dependencies this file has on others; rows where it is the target stay.
   */
  public suspend fun deleteFileDependenciesForFile(sourceFileId: Long): Long =
      exec(44, "DELETE FROM file_dependencies WHERE sourceFileId = ?", 1, arrayOf("file_dependencies"), { bindLong(0, sourceFileId) })

  /**
   * Removes this file's metrics row, if any.
   */
  public suspend fun deleteFileMetrics(fileId: Long): Long =
      exec(45, "DELETE FROM file_metrics WHERE fileId = ?", 1, arrayOf("file_metrics"), { bindLong(0, fileId) })

  /**
   * Removes every file row of the directory in one statement and returns how many were deleted.
   */
  public suspend fun deleteFilesForDirectory(directoryId: Long): Long =
      exec(46, "DELETE FROM files WHERE directoryId = ?", 1, arrayOf("files"), { bindLong(0, directoryId) })

  /**
   * Removes the file's import rows.
   */
  public suspend fun deleteImportsForFile(fileId: Long): Long =
      exec(47, "DELETE FROM imports WHERE fileId = ?", 1, arrayOf("imports"), { bindLong(0, fileId) })

  /**
   * Removes the vectors stored for messages of one conversation.
   */
  public suspend fun deleteMessageEmbeddingsForConversation(conversationId: String): Long =
      exec(48, "DELETE FROM message_embeddings WHERE conversationId = ?", 1, arrayOf("message_embeddings"), { bindString(0, conversationId) })

  /**
   * Removes image rows only; files named by their filePath are not touched here, and
   * messageImagePathsForConversation lists them first.
   */
  public suspend fun deleteMessageImagesForConversation(conversationId: String): Long =
      exec(49, "DELETE FROM message_images WHERE conversationId = ?", 1, arrayOf("message_images"), { bindString(0, conversationId) })

  /**
   * Removes all messages of one conversation; persistedMessageIds and listConversationMessages
   * then return nothing for it.
   */
  public suspend fun deleteMessagesForConversation(conversationId: String): Long =
      exec(50, "DELETE FROM conversation_messages WHERE conversationId = ?", 1, arrayOf("conversation_messages"), { bindString(0, conversationId) })

  /**
   * Deletes the file's symbols; cross references and type relations that find symbols through this
   * table must be cleared before it.
   */
  public suspend fun deleteSymbolsForFile(fileId: Long): Long =
      exec(51, "DELETE FROM symbols WHERE fileId = ?", 1, arrayOf("symbols"), { bindLong(0, fileId) })

  /**
   * Strict less-than, so a row with createdAt equal to `before` is kept.
   */
  public suspend fun deleteToolCallsBefore(before: Long): Long =
      exec(52, "DELETE FROM mcp_tool_calls WHERE createdAt < ?", 1, arrayOf("mcp_tool_calls"), { bindLong(0, before) })

  /**
   * Selects relations by their child symbol's file, so it must run before deleteSymbolsForFile;
   * relations that name a type from this file as parent are kept.
   */
  public suspend fun deleteTypeRelationsForFile(fileId: Long): Long =
      exec(53, "DELETE FROM type_relations WHERE childSymbolId IN (SELECT id FROM symbols WHERE fileId = ?)", 1, arrayOf("type_relations"), { bindLong(0, fileId) })

  /**
   * Lists every file of the directory with its stored content hash, in id order; the hash is null
   * for files saved without one.
   */
  public fun existingFileHashes(directoryId: Long): Query<ExistingFileHashes> =
      query(54, arrayOf("files"), "SELECT fullPath, contentHash FROM files WHERE directoryId = ? ORDER BY id", 1, { bindLong(0, directoryId) }) { cursor ->
        ExistingFileHashes(cursor.getString(0)!!, cursor.getString(1))
      }

  /**
   * Lists every file of the directory with its stored size and modified time, both nullable, so a
   * caller can compare them to the file system without reading contents.
   */
  public fun existingFileMeta(directoryId: Long): Query<ExistingFileMeta> =
      query(55, arrayOf("files"), "SELECT fullPath, sizeBytes, modifiedDate FROM files WHERE directoryId = ? ORDER BY id", 1, { bindLong(0, directoryId) }) { cursor ->
        ExistingFileMeta(cursor.getString(0)!!, cursor.getLong(1), cursor.getLong(2))
      }

  /**
   * SELECT * maps columns by position, so the mapper depends on the table's column order; column 3
   * and the bookmark bytes are nullable.
   */
  public fun fetchAllDirectories(): Query<Directories> =
      query(56, arrayOf("directories"), "SELECT * FROM directories ORDER BY id", 0, null) { cursor ->
        Directories(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getLong(4)!!, cursor.getBytes(5))
      }

  /**
   * Returns zero or one directory; a caller awaiting a single row gets null for an unknown id.
   */
  public fun fetchDirectoryById(id: Long): Query<Directories> =
      query(57, arrayOf("directories"), "SELECT * FROM directories WHERE id = ?", 1, { bindLong(0, id) }) { cursor ->
        Directories(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getLong(4)!!, cursor.getBytes(5))
      }

  /**
   * Matches the exact stored path string, with no normalising; a trailing slash or different case
   * finds nothing.
   */
  public fun fetchDirectoryByPath(path: String): Query<Directories> =
      query(58, arrayOf("directories"), "SELECT * FROM directories WHERE path = ?", 1, { bindString(0, path) }) { cursor ->
        Directories(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getLong(4)!!, cursor.getBytes(5))
      }

  /**
   * Reads only the id column; pairs with insertDirectory, whose INSERT OR IGNORE may skip the row
   * and so tells nothing of the id.
   */
  public fun fetchDirectoryIdByPath(path: String): Query<Long> =
      query(59, arrayOf("directories"), "SELECT id FROM directories WHERE path = ?", 1, { bindString(0, path) }) { cursor -> cursor.getLong(0)!! }

  /**
   * Exact match on fullPath; SELECT * maps ten columns by position, of which content, language,
   * sizes, dates and hash may be null.
   */
  public fun fetchFileByPath(fullPath: String): Query<Files> =
      query(60, arrayOf("files"), "SELECT * FROM files WHERE fullPath = ?", 1, { bindString(0, fullPath) }) { cursor ->
        Files(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9))
      }

  /**
   * A light version of fetchFilesByDirectoryId that reads only id and path, in id order.
   */
  public fun fetchFileIdsAndPathsByDirectoryId(directoryId: Long): Query<FetchFileIdsAndPathsByDirectoryId> =
      query(61, arrayOf("files"), "SELECT id, fullPath FROM files WHERE directoryId = ? ORDER BY id", 1, { bindLong(0, directoryId) }) { cursor ->
        FetchFileIdsAndPathsByDirectoryId(cursor.getLong(0)!!, cursor.getString(1)!!)
      }

  /**
   * Returns full file rows, including the stored content, so for a large directory it reads every
   * file's text.
   */
  public fun fetchFilesByDirectoryId(directoryId: Long): Query<Files> =
      query(62, arrayOf("files"), "SELECT * FROM files WHERE directoryId = ? ORDER BY id", 1, { bindLong(0, directoryId) }) { cursor ->
        Files(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getString(9))
      }

  /**
   * Joins references to symbols by id and to the referencing file, and filters by symbol name, so
   * every symbol with that name across all files contributes.
   */
  public fun findReferencesForSymbolName(name: String): Query<FindReferencesForSymbolName> =
      query(63, arrayOf("cross_references", "symbols", "files"), "SELECT cr.lineNumber, cr.context, f.relativePath, f.fullPath, s.name AS symbolName, s.kind AS symbolKind FROM cross_references cr JOIN symbols s ON s.id = cr.symbolId JOIN files f ON f.id = cr.referencingFileId WHERE s.name = ? ORDER BY f.relativePath, cr.lineNumber", 1, { bindString(0, name) }) { cursor ->
        FindReferencesForSymbolName(cursor.getLong(0)!!, cursor.getString(1), cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!)
      }

  /**
   * Same as findReferencesForSymbolName but limited to references made from files of one
   * directory; the symbol itself may live elsewhere.
   */
  public fun findReferencesForSymbolNameInDirectory(name: String, directoryId: Long): Query<FindReferencesForSymbolNameInDirectory> =
      query(64, arrayOf("cross_references", "symbols", "files"), "SELECT cr.lineNumber, cr.context, f.relativePath, f.fullPath, s.name AS symbolName, s.kind AS symbolKind FROM cross_references cr JOIN symbols s ON s.id = cr.symbolId JOIN files f ON f.id = cr.referencingFileId WHERE s.name = ? AND f.directoryId = ? ORDER BY f.relativePath, cr.lineNumber", 2, { bindString(0, name); bindLong(1, directoryId) }) { cursor ->
        FindReferencesForSymbolNameInDirectory(cursor.getLong(0)!!, cursor.getString(1), cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!)
      }

  /**
   * A symbol counts as used if any cross reference carries its id or any call edge names it by id
   * or by text, so a call to another symbol of the same name also keeps it off this list. Listens
   * on all four tables because a write to any of them can change the answer.
   */
  public fun findUnreferencedSymbols(limit: Long): Query<FindUnreferencedSymbols> =
      query(65, arrayOf("symbols", "files", "cross_references", "call_edges"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE NOT EXISTS (SELECT 1 FROM cross_references cr WHERE cr.symbolId = s.id) AND NOT EXISTS (SELECT 1 FROM call_edges ce WHERE ce.calleeSymbolId = s.id OR ce.calleeName = s.name) ORDER BY f.relativePath, s.lineNumber LIMIT ?", 1, { bindLong(0, limit) }) { cursor ->
        FindUnreferencedSymbols(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * The same test as findUnreferencedSymbols, limited to symbols declared in files of one
   * directory; references from anywhere still count.
   */
  public fun findUnreferencedSymbolsForDirectory(directoryId: Long, limit: Long): Query<FindUnreferencedSymbolsForDirectory> =
      query(66, arrayOf("symbols", "files", "cross_references", "call_edges"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE NOT EXISTS (SELECT 1 FROM cross_references cr WHERE cr.symbolId = s.id) AND NOT EXISTS (SELECT 1 FROM call_edges ce WHERE ce.calleeSymbolId = s.id OR ce.calleeName = s.name) AND f.directoryId = ? ORDER BY f.relativePath, s.lineNumber LIMIT ?", 2, { bindLong(0, directoryId); bindLong(1, limit) }) { cursor ->
        FindUnreferencedSymbolsForDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Maps 17 columns of `agent_runs` by position; completedAt, the transcript fields and the agent
   * id and version may be null.
   */
  public fun getAgentRunById(id: String): Query<Agent_runs> =
      query(67, arrayOf("agent_runs"), "SELECT * FROM agent_runs WHERE id = ?", 1, { bindString(0, id) }) { cursor ->
        Agent_runs(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!, cursor.getLong(8), cursor.getLong(9)!!, cursor.getLong(10)!!, cursor.getLong(11)!!, cursor.getString(12), cursor.getString(13), cursor.getLong(14)!!, cursor.getString(15), cursor.getString(16))
      }

  /**
   * Reads every metrics row with file path and language, sorted by relative path;
   * avgFunctionLength is read as a non-null Double.
   */
  public fun getAllFileMetrics(): Query<GetAllFileMetrics> =
      query(68, arrayOf("file_metrics", "files"), "SELECT fm.id, fm.fileId, fm.totalLines, fm.codeLines, fm.commentLines, fm.blankLines, fm.cyclomaticComplexity, fm.maxFunctionComplexity, fm.functionCount, fm.classCount, fm.avgFunctionLength, f.relativePath, f.fullPath, f.language FROM file_metrics fm JOIN files f ON f.id = fm.fileId ORDER BY f.relativePath", 0, null) { cursor ->
        GetAllFileMetrics(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getLong(9)!!, cursor.getDouble(10)!!, cursor.getString(11)!!, cursor.getString(12)!!, cursor.getString(13))
      }

  /**
   * Same columns as getAllFileMetrics, limited to the files of one directory.
   */
  public fun getAllFileMetricsForDirectory(directoryId: Long): Query<GetAllFileMetricsForDirectory> =
      query(69, arrayOf("file_metrics", "files"), "SELECT fm.id, fm.fileId, fm.totalLines, fm.codeLines, fm.commentLines, fm.blankLines, fm.cyclomaticComplexity, fm.maxFunctionComplexity, fm.functionCount, fm.classCount, fm.avgFunctionLength, f.relativePath, f.fullPath, f.language FROM file_metrics fm JOIN files f ON f.id = fm.fileId WHERE f.directoryId = ? ORDER BY f.relativePath", 1, { bindLong(0, directoryId) }) { cursor ->
        GetAllFileMetricsForDirectory(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getLong(9)!!, cursor.getDouble(10)!!, cursor.getString(11)!!, cursor.getString(12)!!, cursor.getString(13))
      }

  /**
   * Lists each call made inside one symbol in line order; calleeSymbolId is null for edges not yet
   * resolved.
   */
  public fun getCalleesForSymbol(symbolId: Long): Query<GetCalleesForSymbol> =
      query(70, arrayOf("call_edges", "files"), "SELECT ce.calleeName, ce.lineNumber, ce.calleeSymbolId, f.fullPath AS callerFile FROM call_edges ce JOIN files f ON f.id = ce.callerFileId WHERE ce.callerSymbolId = ? ORDER BY ce.lineNumber", 1, { bindLong(0, symbolId) }) { cursor ->
        GetCalleesForSymbol(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getString(3)!!)
      }

  /**
   * Matches only resolved edges through calleeSymbolId; callers that reach this symbol by an
   * unresolved name are found by getCallersForSymbolName.
   */
  public fun getCallersForSymbolId(symbolId: Long): Query<GetCallersForSymbolId> =
      query(71, arrayOf("call_edges", "symbols", "files"), "SELECT s.name AS callerName, s.kind AS callerKind, f.relativePath, f.fullPath, ce.lineNumber AS callLine FROM call_edges ce JOIN symbols s ON s.id = ce.callerSymbolId JOIN files f ON f.id = ce.callerFileId WHERE ce.calleeSymbolId = ? ORDER BY f.relativePath, ce.lineNumber", 1, { bindLong(0, symbolId) }) { cursor ->
        GetCallersForSymbolId(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getLong(4)!!)
      }

  /**
   * Text match on calleeName, so it covers resolved and unresolved edges and calls to any symbol
   * of that name.
   */
  public fun getCallersForSymbolName(name: String): Query<GetCallersForSymbolName> =
      query(72, arrayOf("call_edges", "symbols", "files"), "SELECT s.name AS callerName, s.kind AS callerKind, s.lineNumber AS callerLine, s.signature AS callerSignature, f.relativePath, f.fullPath, ce.lineNumber AS callLine FROM call_edges ce JOIN symbols s ON s.id = ce.callerSymbolId JOIN files f ON f.id = ce.callerFileId WHERE ce.calleeName = ? ORDER BY f.relativePath, ce.lineNumber", 1, { bindString(0, name) }) { cursor ->
        GetCallersForSymbolName(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2), cursor.getString(3), cursor.getString(4)!!, cursor.getString(5)!!, cursor.getLong(6)!!)
      }

  /**
   * Matches the stored parentName text, so children of every type with that name are returned,
   * whether or not their relation has been resolved to an id.
   */
  public fun getChildrenOfType(parentName: String): Query<GetChildrenOfType> =
      query(73, arrayOf("type_relations", "symbols", "files"), "SELECT s.id AS childId, s.name AS childName, s.kind AS childKind, s.lineNumber, s.signature, f.relativePath, f.fullPath, tr.kind AS relationKind FROM type_relations tr JOIN symbols s ON s.id = tr.childSymbolId JOIN files f ON f.id = s.fileId WHERE tr.parentName = ? ORDER BY f.relativePath, s.lineNumber", 1, { bindString(0, parentName) }) { cursor ->
        GetChildrenOfType(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7)!!)
      }

  /**
   * Returns every chunk with that name in id order; chunkForSymbolName returns only the first and
   * adds the file path.
   */
  public fun getChunkBySymbolName(name: String): Query<Chunks> =
      query(74, arrayOf("chunks"), "SELECT * FROM chunks WHERE name = ? ORDER BY id", 1, { bindString(0, name) }) { cursor ->
        Chunks(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getLong(8))
      }

  /**
   * Narrows the name match to one file by exact fullPath; more than one chunk can still match when
   * a name repeats inside the file.
   */
  public fun getChunkBySymbolNameAndFile(name: String, fullPath: String): Query<Chunks> =
      query(75, arrayOf("chunks", "files"), "SELECT c.* FROM chunks c JOIN files f ON f.id = c.fileId WHERE c.name = ? AND f.fullPath = ? ORDER BY c.id", 2, { bindString(0, name); bindString(1, fullPath) }) { cursor ->
        Chunks(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getLong(8))
      }

  /**
   * Reads one value; the non-null read throws if the stored private_mode is null, and an unknown
   * id gives no row.
   */
  public fun getConversationPrivateMode(id: String): Query<Long> =
      query(76, arrayOf("conversations"), "SELECT private_mode FROM conversations WHERE id = ?", 1, { bindString(0, id) }) { cursor -> cursor.getLong(0)!! }

  /**
   * Outgoing edges: joins on targetFileId to list the files this file depends on, sorted by path.
   */
  public fun getDependenciesForFile(sourceFileId: Long): Query<GetDependenciesForFile> =
      query(77, arrayOf("file_dependencies", "files"), "SELECT f.relativePath, f.fullPath FROM file_dependencies d JOIN files f ON f.id = d.targetFileId WHERE d.sourceFileId = ? ORDER BY f.relativePath", 1, { bindLong(0, sourceFileId) }) { cursor ->
        GetDependenciesForFile(cursor.getString(0)!!, cursor.getString(1)!!)
      }

  /**
   * Incoming edges: joins on sourceFileId to list the files that depend on this one.
   */
  public fun getDependentsOfFile(targetFileId: Long): Query<GetDependentsOfFile> =
      query(78, arrayOf("file_dependencies", "files"), "SELECT f.relativePath, f.fullPath FROM file_dependencies d JOIN files f ON f.id = d.sourceFileId WHERE d.targetFileId = ? ORDER BY f.relativePath", 1, { bindLong(0, targetFileId) }) { cursor ->
        GetDependentsOfFile(cursor.getString(0)!!, cursor.getString(1)!!)
      }

  /**
   * Returns the hash and model stored with each embedding of the directory's chunks, so a caller
   * can compare them to a chunk's current content before calling upsertChunkEmbedding; no ORDER
   * BY, so row order is not fixed.
   */
  public fun getEmbeddingHashes(directoryId: Long): Query<GetEmbeddingHashes> =
      query(79, arrayOf("chunk_embeddings", "chunks", "files"), "SELECT e.chunkId, e.contentHash, e.model FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId WHERE f.directoryId = ?", 1, { bindLong(0, directoryId) }) { cursor ->
        GetEmbeddingHashes(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!)
      }

  /**
   * Exact fullPath match; a file without a metrics row gives no row.
   */
  public fun getFileMetrics(fullPath: String): Query<GetFileMetrics> =
      query(80, arrayOf("file_metrics", "files"), "SELECT fm.id, fm.fileId, fm.totalLines, fm.codeLines, fm.commentLines, fm.blankLines, fm.cyclomaticComplexity, fm.maxFunctionComplexity, fm.functionCount, fm.classCount, fm.avgFunctionLength, f.relativePath, f.fullPath, f.language FROM file_metrics fm JOIN files f ON f.id = fm.fileId WHERE f.fullPath = ?", 1, { bindString(0, fullPath) }) { cursor ->
        GetFileMetrics(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getLong(9)!!, cursor.getDouble(10)!!, cursor.getString(11)!!, cursor.getString(12)!!, cursor.getString(13))
      }

  /**
   * Strict greater-than, highest first: threshold 20 skips a file at exactly 20 and returns one at
   * 21; `limit` caps the list.
   */
  public fun getFilesAboveComplexity(threshold: Long, limit: Long): Query<GetFilesAboveComplexity> =
      query(81, arrayOf("file_metrics", "files"), "SELECT fm.id, fm.fileId, fm.totalLines, fm.codeLines, fm.commentLines, fm.blankLines, fm.cyclomaticComplexity, fm.maxFunctionComplexity, fm.functionCount, fm.classCount, fm.avgFunctionLength, f.relativePath, f.fullPath, f.language FROM file_metrics fm JOIN files f ON f.id = fm.fileId WHERE fm.cyclomaticComplexity > ? ORDER BY fm.cyclomaticComplexity DESC LIMIT ?", 2, { bindLong(0, threshold); bindLong(1, limit) }) { cursor ->
        GetFilesAboveComplexity(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!, cursor.getLong(8)!!, cursor.getLong(9)!!, cursor.getDouble(10)!!, cursor.getString(11)!!, cursor.getString(12)!!, cursor.getString(13))
      }

  /**
   * Lists the file's symbols in line order; symbols with a null lineNumber sort first, as SQLite
   * sorts nulls before values.
   */
  public fun getFileStructure(fullPath: String): Query<GetFileStructure> =
      query(82, arrayOf("symbols", "files"), "SELECT s.name, s.kind, s.lineNumber, s.endLine, s.signature FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.fullPath = ? ORDER BY s.lineNumber", 1, { bindString(0, fullPath) }) { cursor ->
        GetFileStructure(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2), cursor.getLong(3), cursor.getString(4))
      }

  /**
   * Returns each importing file once, by full path. In SQL a comparison with NULL is never true,
   * so when importedPath is null only importedName selects rows.
   */
  public fun getImportedBy(importedPath: String?, importedName: String): Query<String> =
      query(83, arrayOf("imports", "files"), "SELECT DISTINCT f.fullPath FROM imports i JOIN files f ON f.id = i.fileId WHERE i.importedPath = ? OR i.importedName = ? ORDER BY f.fullPath", 2, { bindString(0, importedPath); bindString(1, importedName) }) { cursor -> cursor.getString(0)!! }

  /**
   * SELECT * over imports maps five columns by position, with path and kind nullable.
   */
  public fun getImportsForFile(fileId: Long): Query<Imports> =
      query(84, arrayOf("imports"), "SELECT * FROM imports WHERE fileId = ? ORDER BY id", 1, { bindLong(0, fileId) }) { cursor ->
        Imports(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4))
      }

  /**
   * Gives zero or one row for the business id; serverCursor and both times may be null.
   */
  public fun getKnowledgeSyncState(businessId: String): Query<Knowledge_sync_state> =
      query(85, arrayOf("knowledge_sync_state"), "SELECT * FROM knowledge_sync_state WHERE businessId = ?", 1, { bindString(0, businessId) }) { cursor ->
        Knowledge_sync_state(cursor.getString(0)!!, cursor.getString(1), cursor.getLong(2), cursor.getLong(3))
      }

  /**
   * COUNT gives 0 on an empty table, while SUM, AVG and MAX give NULL, so every field but
   * fileCount is nullable. Example: two files of 100 and 50 lines with complexities 4 and 8 give
   * totalLines 150, avgComplexity 6.0 and maxComplexity 8.
   */
  public fun getMetricsSummaryAll(): Query<GetMetricsSummaryAll> =
      query(86, arrayOf("file_metrics"), "SELECT COUNT(*) AS fileCount, SUM(fm.totalLines) AS totalLines, SUM(fm.codeLines) AS totalCodeLines, SUM(fm.commentLines) AS totalCommentLines, SUM(fm.blankLines) AS totalBlankLines, AVG(fm.cyclomaticComplexity) AS avgComplexity, MAX(fm.cyclomaticComplexity) AS maxComplexity, SUM(fm.functionCount) AS totalFunctions, SUM(fm.classCount) AS totalClasses FROM file_metrics fm", 0, null) { cursor ->
        GetMetricsSummaryAll(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getLong(6), cursor.getLong(7), cursor.getLong(8))
      }

  /**
   * The same aggregates as getMetricsSummaryAll over one directory's files; an unknown directory
   * returns one row with count 0 and nulls.
   */
  public fun getMetricsSummaryForDirectory(directoryId: Long): Query<GetMetricsSummaryForDirectory> =
      query(87, arrayOf("file_metrics", "files"), "SELECT COUNT(*) AS fileCount, SUM(fm.totalLines) AS totalLines, SUM(fm.codeLines) AS totalCodeLines, SUM(fm.commentLines) AS totalCommentLines, SUM(fm.blankLines) AS totalBlankLines, AVG(fm.cyclomaticComplexity) AS avgComplexity, MAX(fm.cyclomaticComplexity) AS maxComplexity, SUM(fm.functionCount) AS totalFunctions, SUM(fm.classCount) AS totalClasses FROM file_metrics fm JOIN files f ON f.id = fm.fileId WHERE f.directoryId = ?", 1, { bindLong(0, directoryId) }) { cursor ->
        GetMetricsSummaryForDirectory(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getDouble(5), cursor.getLong(6), cursor.getLong(7), cursor.getLong(8))
      }

  /**
   * Finds the symbol by name, so every symbol sharing it contributes its parents; parentSymbolId
   * is null while the relation is unresolved.
   */
  public fun getParentsOfType(symbolName: String): Query<GetParentsOfType> =
      query(88, arrayOf("type_relations", "symbols"), "SELECT tr.parentName, tr.kind AS relationKind, tr.parentSymbolId FROM type_relations tr JOIN symbols s ON s.id = tr.childSymbolId WHERE s.name = ? ORDER BY tr.id", 1, { bindString(0, symbolName) }) { cursor ->
        GetParentsOfType(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2))
      }

  /**
   * Parameters keep snake_case names but bind to the camelCase columns in the listed order; all 17
   * placeholders are filled, nulls included.
   */
  public suspend fun insertAgentRun(id: String, title: String, prompt: String, model: String, provider_id: String, status: String, source: String, started_at: Long, completed_at: Long?, input_tokens: Long, output_tokens: Long, cost_micros: Long, transcript_json: String?, transcript_path: String?, edit_count: Long, agent_id: String?, agent_version: String?): Long =
      exec(89, "INSERT INTO agent_runs(id, title, prompt, model, providerId, status, source, startedAt, completedAt, inputTokens, outputTokens, costMicros, transcriptJson, transcriptPath, editCount, agentId, agentVersion) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 17, arrayOf("agent_runs"), { bindString(0, id); bindString(1, title); bindString(2, prompt); bindString(3, model); bindString(4, provider_id); bindString(5, status); bindString(6, source); bindLong(7, started_at); bindLong(8, completed_at); bindLong(9, input_tokens); bindLong(10, output_tokens); bindLong(11, cost_micros); bindString(12, transcript_json); bindString(13, transcript_path); bindLong(14, edit_count); bindString(15, agent_id); bindString(16, agent_version) })

  /**
   * Stores an edge with the callee's name; callee_symbol_id may be null and is filled later by
   * resolveCallEdge once a matching symbol is known.
   */
  public suspend fun insertCallEdge(caller_symbol_id: Long, caller_file_id: Long, callee_name: String, callee_symbol_id: Long?, line_number: Long): Long =
      exec(90, "INSERT INTO call_edges(callerSymbolId, callerFileId, calleeName, calleeSymbolId, lineNumber) VALUES (?, ?, ?, ?, ?)", 5, arrayOf("call_edges"), { bindLong(0, caller_symbol_id); bindLong(1, caller_file_id); bindString(2, callee_name); bindLong(3, callee_symbol_id); bindLong(4, line_number) })

  /**
   * The new chunk's id is not returned; read it with lastInsertRowId on the same connection if
   * child chunks need it as parent_chunk_id.
   */
  public suspend fun insertChunk(file_id: Long, symbol_id: Long?, kind: String, name: String?, start_line: Long, end_line: Long, content: String, parent_chunk_id: Long?): Long =
      exec(91, "INSERT INTO chunks(fileId, symbolId, kind, name, startLine, endLine, content, parentChunkId) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 8, arrayOf("chunks"), { bindLong(0, file_id); bindLong(1, symbol_id); bindString(2, kind); bindString(3, name); bindLong(4, start_line); bindLong(5, end_line); bindString(6, content); bindLong(7, parent_chunk_id) })

  /**
   * Plain INSERT with a caller-given id, so a repeated id fails on any unique key rather than
   * replacing; persistedMessageIds lists ids already stored.
   */
  public suspend fun insertConversationMessage(id: String, conversationId: String, seq: Long, turnId: String, role: String, content: String, toolName: String?, toolCallsJson: String?, createdAt: Long): Long =
      exec(92, "INSERT INTO conversation_messages(id, conversationId, seq, turnId, role, content, toolName, toolCallsJson, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9, arrayOf("conversation_messages"), { bindString(0, id); bindString(1, conversationId); bindLong(2, seq); bindString(3, turnId); bindString(4, role); bindString(5, content); bindString(6, toolName); bindString(7, toolCallsJson); bindLong(8, createdAt) })

  /**
   * context is optional text; the reference is stored against a symbol id that must be known
   * beforehand.
   */
  public suspend fun insertCrossReference(symbolId: Long, referencingFileId: Long, lineNumber: Long, context: String?): Long =
      exec(93, "INSERT INTO cross_references(symbolId, referencingFileId, lineNumber, context) VALUES (?, ?, ?, ?)", 4, arrayOf("cross_references"), { bindLong(0, symbolId); bindLong(1, referencingFileId); bindLong(2, lineNumber); bindString(3, context) })

  /**
   * INSERT OR IGNORE: a row that would break a constraint is skipped and the count is 0, so look
   * the id up with fetchDirectoryIdByPath afterwards rather than through lastInsertRowId.
   */
  public suspend fun insertDirectory(path: String, name: String, lastIndexed: Long?, fileCount: Long, bookmark: ByteArray?): Long =
      exec(94, "INSERT OR IGNORE INTO directories(path, name, lastIndexed, fileCount, bookmark) VALUES (?, ?, ?, ?, ?)", 5, arrayOf("directories"), { bindString(0, path); bindString(1, name); bindLong(2, lastIndexed); bindLong(3, fileCount); bindBytes(4, bookmark) })

  /**
   * Stores the file with optional content, language, size, dates and hash; the new id comes from
   * lastInsertRowId on the same connection.
   */
  public suspend fun insertFile(directory_id: Long, relative_path: String, full_path: String, content: String?, language: String?, size_bytes: Long?, modified_date: Long?, last_indexed: Long?, content_hash: String?): Long =
      exec(95, "INSERT INTO files(directoryId, relativePath, fullPath, content, language, sizeBytes, modifiedDate, lastIndexed, contentHash) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9, arrayOf("files"), { bindLong(0, directory_id); bindString(1, relative_path); bindString(2, full_path); bindString(3, content); bindString(4, language); bindLong(5, size_bytes); bindLong(6, modified_date); bindLong(7, last_indexed); bindString(8, content_hash) })

  /**
   * Stores one directed edge from source to target file.
   */
  public suspend fun insertFileDependency(sourceFileId: Long, targetFileId: Long): Long =
      exec(96, "INSERT INTO file_dependencies(sourceFileId, targetFileId) VALUES (?, ?)", 2, arrayOf("file_dependencies"), { bindLong(0, sourceFileId); bindLong(1, targetFileId) })

  /**
   * Stores one import; path and kind are optional, and getImportedBy matches on either path or
   * name.
   */
  public suspend fun insertImport(file_id: Long, imported_name: String, imported_path: String?, kind: String?): Long =
      exec(97, "INSERT INTO imports(fileId, importedName, importedPath, kind) VALUES (?, ?, ?, ?)", 4, arrayOf("imports"), { bindLong(0, file_id); bindString(1, imported_name); bindString(2, imported_path); bindString(3, kind) })

  /**
   * Stores one image of a message; filePath and base64 are each optional, and ordinal orders
   * images within a message when listed.
   */
  public suspend fun insertMessageImage(id: String, messageId: String, conversationId: String, ordinal: Long, mediaType: String, byteSize: Long, filePath: String?, base64: String?, createdAt: Long): Long =
      exec(98, "INSERT INTO message_images(id, messageId, conversationId, ordinal, mediaType, byteSize, filePath, base64, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9, arrayOf("message_images"), { bindString(0, id); bindString(1, messageId); bindString(2, conversationId); bindLong(3, ordinal); bindString(4, mediaType); bindLong(5, byteSize); bindString(6, filePath); bindString(7, base64); bindLong(8, createdAt) })

  /**
   * Appends one usage row; isLocal is kept as a number, and modelCallStatsSince sums it as the
   * count of local calls, so 1 and 0 are the values that make that sum a count.
   */
  public suspend fun insertModelCall(createdAt: Long, source: String, providerId: String, modelId: String, inputTokens: Long, outputTokens: Long, isLocal: Long): Long =
      exec(99, "INSERT INTO ai_model_calls(createdAt, source, providerId, modelId, inputTokens, outputTokens, isLocal) VALUES (?, ?, ?, ?, ?, ?, ?)", 7, arrayOf("ai_model_calls"), { bindLong(0, createdAt); bindString(1, source); bindString(2, providerId); bindString(3, modelId); bindLong(4, inputTokens); bindLong(5, outputTokens); bindLong(6, isLocal) })

  /**
   * INSERT OR REPLACE deletes a conflicting row and inserts a new one, so a file's old metrics
   * disappear instead of merging; every column but id is listed.
   */
  public suspend fun insertOrReplaceFileMetrics(file_id: Long, total_lines: Long, code_lines: Long, comment_lines: Long, blank_lines: Long, cyclomatic_complexity: Long, max_function_complexity: Long, function_count: Long, class_count: Long, avg_function_length: Double): Long =
      exec(100, "INSERT OR REPLACE INTO file_metrics(fileId, totalLines, codeLines, commentLines, blankLines, cyclomaticComplexity, maxFunctionComplexity, functionCount, classCount, avgFunctionLength) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10, arrayOf("file_metrics"), { bindLong(0, file_id); bindLong(1, total_lines); bindLong(2, code_lines); bindLong(3, comment_lines); bindLong(4, blank_lines); bindLong(5, cyclomatic_complexity); bindLong(6, max_function_complexity); bindLong(7, function_count); bindLong(8, class_count); bindDouble(9, avg_function_length) })

  /**
   * Stores one symbol; line, signature, end line and parent are optional, and the new id comes
   * from lastInsertRowId.
   */
  public suspend fun insertSymbol(file_id: Long, name: String, kind: String, line_number: Long?, signature: String?, end_line: Long?, parent_symbol_id: Long?): Long =
      exec(101, "INSERT INTO symbols(fileId, name, kind, lineNumber, signature, endLine, parentSymbolId) VALUES (?, ?, ?, ?, ?, ?, ?)", 7, arrayOf("symbols"), { bindLong(0, file_id); bindString(1, name); bindString(2, kind); bindLong(3, line_number); bindString(4, signature); bindLong(5, end_line); bindLong(6, parent_symbol_id) })

  /**
   * Appends one tool-call row; success is stored as a number that toolCallStatsSince sums.
   */
  public suspend fun insertToolCall(createdAt: Long, toolName: String, durationMs: Long, success: Long, tokenEstimate: Long): Long =
      exec(102, "INSERT INTO mcp_tool_calls(createdAt, toolName, durationMs, success, tokenEstimate) VALUES (?, ?, ?, ?, ?)", 5, arrayOf("mcp_tool_calls"), { bindLong(0, createdAt); bindString(1, toolName); bindLong(2, durationMs); bindLong(3, success); bindLong(4, tokenEstimate) })

  /**
   * Stores the parent by name; parent_symbol_id may be null and is filled later by
   * resolveTypeRelation. The relation parameter goes into the kind column.
   */
  public suspend fun insertTypeRelation(symbol_id: Long, parent_name: String, parent_symbol_id: Long?, relation: String): Long =
      exec(103, "INSERT INTO type_relations(childSymbolId, parentName, parentSymbolId, kind) VALUES (?, ?, ?, ?)", 4, arrayOf("type_relations"), { bindLong(0, symbol_id); bindString(1, parent_name); bindLong(2, parent_symbol_id); bindString(3, relation) })

  /**
   * Deletes one entity row by id; relations that point at it in kg_relations stay unless removed
   * elsewhere.
   */
  public suspend fun kgDeleteTeamEntity(id: Long): Long =
      exec(104, "DELETE FROM kg_entities WHERE id = ?", 1, arrayOf("kg_entities"), { bindLong(0, id) })

  /**
   * Returns at most one entity, the lowest id with that kind and name, even when duplicates exist.
   */
  public fun kgFindEntityByKindAndName(kind: String, name: String): Query<Kg_entities> =
      query(105, arrayOf("kg_entities"), "SELECT * FROM kg_entities WHERE kind = ? AND name = ? ORDER BY id LIMIT 1", 2, { bindString(0, kind); bindString(1, name) }) { cursor ->
        Kg_entities(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9))
      }

  /**
   * Inserts without origin, remoteId or syncedAt, so those take the column defaults; a null
   * syncedAt makes the row show up in listSyncableKgEntities.
   */
  public suspend fun kgInsertEntity(kind: String, name: String, summary: String?, payloadJson: String?, createdAtMs: Long, updatedAtMs: Long): Long =
      exec(106, "INSERT INTO kg_entities(kind, name, summary, payload, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?)", 6, arrayOf("kg_entities"), { bindString(0, kind); bindString(1, name); bindString(2, summary); bindString(3, payloadJson); bindLong(4, createdAtMs); bindLong(5, updatedAtMs) })

  /**
   * Stores a directed relation; fromId and toId are entity ids, and the statement does not check
   * that they exist.
   */
  public suspend fun kgInsertRelation(fromId: Long, toId: Long, relation: String, payload: String?, createdAt: Long): Long =
      exec(107, "INSERT INTO kg_relations(fromId, toId, relation, payload, createdAt) VALUES (?, ?, ?, ?, ?)", 5, arrayOf("kg_relations"), { bindLong(0, fromId); bindLong(1, toId); bindString(2, relation); bindString(3, payload); bindLong(4, createdAt) })

  /**
   * Like kgInsertEntity but sets origin, remoteId and syncedAt explicitly, so the row can be
   * stored already marked as synced.
   */
  public suspend fun kgInsertTeamEntity(kind: String, name: String, summary: String?, payload: String?, createdAt: Long, updatedAt: Long, origin: String, remoteId: String?, syncedAt: Long?): Long =
      exec(108, "INSERT INTO kg_entities(kind, name, summary, payload, createdAt, updatedAt, origin, remoteId, syncedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", 9, arrayOf("kg_entities"), { bindString(0, kind); bindString(1, name); bindString(2, summary); bindString(3, payload); bindLong(4, createdAt); bindLong(5, updatedAt); bindString(6, origin); bindString(7, remoteId); bindLong(8, syncedAt) })

  /**
   * Most recently updated entities first, capped at `limit`.
   */
  public fun kgListAllEntities(limit: Long): Query<Kg_entities> =
      query(109, arrayOf("kg_entities"), "SELECT * FROM kg_entities ORDER BY updatedAt DESC LIMIT ?", 1, { bindLong(0, limit) }) { cursor ->
        Kg_entities(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9))
      }

  /**
   * Entities of one kind, most recently updated first.
   */
  public fun kgListEntitiesByKind(kind: String, limit: Long): Query<Kg_entities> =
      query(110, arrayOf("kg_entities"), "SELECT * FROM kg_entities WHERE kind = ? ORDER BY updatedAt DESC LIMIT ?", 2, { bindString(0, kind); bindLong(1, limit) }) { cursor ->
        Kg_entities(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9))
      }

  /**
   * Stamps remoteId and syncedAt; listSyncableKgEntities skips the row while updatedAt is not
   * later than this syncedAt.
   */
  public suspend fun kgMarkEntitySynced(remoteId: String?, syncedAt: Long, id: Long): Long =
      exec(111, "UPDATE kg_entities SET remoteId = ?, syncedAt = ? WHERE id = ?", 3, arrayOf("kg_entities"), { bindString(0, remoteId); bindLong(1, syncedAt); bindLong(2, id) })

  /**
   * Matches either end of a relation; passing the same entity id for both returns its incoming and
   * outgoing relations together.
   */
  public fun kgRelationsForEntity(fromId: Long, toId: Long): Query<Kg_relations> =
      query(112, arrayOf("kg_relations"), "SELECT * FROM kg_relations WHERE fromId = ? OR toId = ? ORDER BY id", 2, { bindLong(0, fromId); bindLong(1, toId) }) { cursor ->
        Kg_relations(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!)
      }

  /**
   * ?1 is used twice but bound once at index 0, and the limit is ?2; the term is wrapped in % so
   * "auth" matches any name or summary containing it. % and _ inside the term act as LIKE
   * wildcards.
   */
  public fun kgSearchEntities(query: String, limit: Long): Query<Kg_entities> =
      query(113, arrayOf("kg_entities"), "SELECT * FROM kg_entities WHERE name LIKE '%' || ?1 || '%' OR summary LIKE '%' || ?1 || '%' ORDER BY updatedAt DESC LIMIT ?2", 2, { bindString(0, query); bindLong(1, limit) }) { cursor ->
        Kg_entities(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9))
      }

  /**
   * Changes summary, payload and updatedAt; a later updatedAt than syncedAt puts the entity back
   * on the syncable list.
   */
  public suspend fun kgUpdateEntity(summary: String?, payloadJson: String?, updatedAtMs: Long, id: Long): Long =
      exec(114, "UPDATE kg_entities SET summary = ?, payload = ?, updatedAt = ? WHERE id = ?", 4, arrayOf("kg_entities"), { bindString(0, summary); bindString(1, payloadJson); bindLong(2, updatedAtMs); bindLong(3, id) })

  /**
   * Overwrites the sync fields with the values given, so passing a null syncedAt marks the entity
   * as not synced.
   */
  public suspend fun kgUpdateTeamEntity(summary: String?, payload: String?, updatedAt: Long, origin: String, remoteId: String?, syncedAt: Long?, id: Long): Long =
      exec(115, "UPDATE kg_entities SET summary = ?, payload = ?, updatedAt = ?, origin = ?, remoteId = ?, syncedAt = ? WHERE id = ?", 7, arrayOf("kg_entities"), { bindString(0, summary); bindString(1, payload); bindLong(2, updatedAt); bindString(3, origin); bindString(4, remoteId); bindLong(5, syncedAt); bindLong(6, id) })

  /**
   * GROUP BY puts all files with a null language in one row whose language is null.
   */
  public fun languageCountsForDirectory(directoryId: Long): Query<LanguageCountsForDirectory> =
      query(116, arrayOf("files"), "SELECT language, COUNT(*) AS count FROM files WHERE directoryId = ? GROUP BY language", 1, { bindLong(0, directoryId) }) { cursor ->
        LanguageCountsForDirectory(cursor.getString(0), cursor.getLong(1)!!)
      }

  /**
   * Listens on no table, since last_insert_rowid belongs to the connection and not to a table. It
   * must run on the connection that did the insert, for example in the same transaction, or it
   * reports another insert.
   */
  public fun lastInsertRowId(): Query<Long> =
      query(117, arrayOf(), "SELECT last_insert_rowid()", 0, null) { cursor -> cursor.getLong(0)!! }

  /**
   * In SQLite a negative LIMIT means no limit, so this skips the `keep` most recent runs and
   * returns the rest; with 25 runs and keep 20 it returns the 5 oldest, with their transcript
   * paths.
   */
  public fun listAgentRunIdsBeyond(keep: Long): Query<ListAgentRunIdsBeyond> =
      query(118, arrayOf("agent_runs"), "SELECT id, transcriptPath FROM agent_runs ORDER BY startedAt DESC LIMIT -1 OFFSET ?", 1, { bindLong(0, keep) }) { cursor ->
        ListAgentRunIdsBeyond(cursor.getString(0)!!, cursor.getString(1))
      }

  /**
   * Most recent runs first by startedAt, capped at `limit`.
   */
  public fun listAgentRuns(limit: Long): Query<Agent_runs> =
      query(119, arrayOf("agent_runs"), "SELECT * FROM agent_runs ORDER BY startedAt DESC LIMIT ?", 1, { bindLong(0, limit) }) { cursor ->
        Agent_runs(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!, cursor.getLong(8), cursor.getLong(9)!!, cursor.getLong(10)!!, cursor.getLong(11)!!, cursor.getString(12), cursor.getString(13), cursor.getLong(14)!!, cursor.getString(15), cursor.getString(16))
      }

  /**
   * substr keeps the first 200 characters of each chunk's content as a preview; paging is by id.
   */
  public fun listChunks(limit: Long, offset: Long): Query<ListChunks> =
      query(120, arrayOf("chunks"), "SELECT id, kind, name, startLine, endLine, substr(content, 1, 200) AS contentPreview FROM chunks ORDER BY id LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        ListChunks(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2), cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getString(5)!!)
      }

  /**
   * Returns full chunk content for one file in start-line order.
   */
  public fun listChunksForFile(fileId: Long): Query<ListChunksForFile> =
      query(121, arrayOf("chunks"), "SELECT id, kind, name, startLine, endLine, content FROM chunks WHERE fileId = ? ORDER BY startLine", 1, { bindLong(0, fileId) }) { cursor ->
        ListChunksForFile(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2), cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getString(5)!!)
      }

  /**
   * Messages in seq order, the order they were stored in the conversation.
   */
  public fun listConversationMessages(conversationId: String): Query<Conversation_messages> =
      query(122, arrayOf("conversation_messages"), "SELECT * FROM conversation_messages WHERE conversationId = ? ORDER BY seq", 1, { bindString(0, conversationId) }) { cursor ->
        Conversation_messages(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getString(7), cursor.getLong(8)!!)
      }

  /**
   * All conversations, most recently updated first, mapped by position from SELECT *.
   */
  public fun listConversations(): Query<Conversations> =
      query(123, arrayOf("conversations"), "SELECT * FROM conversations ORDER BY updatedAt DESC", 0, null) { cursor ->
        Conversations(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getLong(7)!!)
      }

  /**
   * Returns every embedding with its vector bytes and a 500-character snippet, so memory grows
   * with the whole table; the paged form reads it in parts.
   */
  public fun listEmbeddingsAll(): Query<ListEmbeddingsAll> =
      query(124, arrayOf("chunk_embeddings", "chunks", "files"), "SELECT e.chunkId, e.model, e.dims, e.vector, c.startLine, c.endLine, c.name, substr(c.content, 1, 500) AS snippet, f.fullPath, f.relativePath, f.language FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId ORDER BY e.chunkId", 0, null) { cursor ->
        ListEmbeddingsAll(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getString(6), cursor.getString(7)!!, cursor.getString(8)!!, cursor.getString(9)!!, cursor.getString(10))
      }

  /**
   * Keyset paging: pass the last chunkId of the previous page as afterChunkId and start below the
   * smallest id. With pageSize 100 the first page ends at some id n, and the next call passes n; a
   * page shorter than pageSize is the last.
   */
  public fun listEmbeddingsAllPaged(afterChunkId: Long, pageSize: Long): Query<ListEmbeddingsAllPaged> =
      query(125, arrayOf("chunk_embeddings", "chunks", "files"), "SELECT e.chunkId, e.model, e.dims, e.vector, c.startLine, c.endLine, c.name, substr(c.content, 1, 500) AS snippet, f.fullPath, f.relativePath, f.language FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId WHERE e.chunkId > ? ORDER BY e.chunkId LIMIT ?", 2, { bindLong(0, afterChunkId); bindLong(1, pageSize) }) { cursor ->
        ListEmbeddingsAllPaged(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getString(6), cursor.getString(7)!!, cursor.getString(8)!!, cursor.getString(9)!!, cursor.getString(10))
      }

  /**
   * The same columns as listEmbeddingsAll, limited to chunks of files in one directory, all at
   * once.
   */
  public fun listEmbeddingsForDirectory(directoryId: Long): Query<ListEmbeddingsForDirectory> =
      query(126, arrayOf("chunk_embeddings", "chunks", "files"), "SELECT e.chunkId, e.model, e.dims, e.vector, c.startLine, c.endLine, c.name, substr(c.content, 1, 500) AS snippet, f.fullPath, f.relativePath, f.language FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId WHERE f.directoryId = ? ORDER BY e.chunkId", 1, { bindLong(0, directoryId) }) { cursor ->
        ListEmbeddingsForDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getString(6), cursor.getString(7)!!, cursor.getString(8)!!, cursor.getString(9)!!, cursor.getString(10))
      }

  /**
   * Keyset paging within one directory: the directory filter and the chunkId cursor both apply,
   * and pages follow chunkId order.
   */
  public fun listEmbeddingsForDirectoryPaged(directoryId: Long, afterChunkId: Long, pageSize: Long): Query<ListEmbeddingsForDirectoryPaged> =
      query(127, arrayOf("chunk_embeddings", "chunks", "files"), "SELECT e.chunkId, e.model, e.dims, e.vector, c.startLine, c.endLine, c.name, substr(c.content, 1, 500) AS snippet, f.fullPath, f.relativePath, f.language FROM chunk_embeddings e JOIN chunks c ON c.id = e.chunkId JOIN files f ON f.id = c.fileId WHERE f.directoryId = ? AND e.chunkId > ? ORDER BY e.chunkId LIMIT ?", 3, { bindLong(0, directoryId); bindLong(1, afterChunkId); bindLong(2, pageSize) }) { cursor ->
        ListEmbeddingsForDirectoryPaged(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getString(6), cursor.getString(7)!!, cursor.getString(8)!!, cursor.getString(9)!!, cursor.getString(10))
      }

  /**
   * The correlated subquery counts each file's symbols, which is why the query also listens on
   * `symbols`.
   */
  public fun listFilesBasic(limit: Long, offset: Long): Query<ListFilesBasic> =
      query(128, arrayOf("files", "symbols"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM symbols s WHERE s.fileId = f.id) AS symbolCount FROM files f ORDER BY f.relativePath LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        ListFilesBasic(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * Counts chunks per file through a subquery; files with no chunks appear with a count of 0.
   */
  public fun listFilesWithChunks(limit: Long, offset: Long): Query<ListFilesWithChunks> =
      query(129, arrayOf("files", "chunks"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM chunks c WHERE c.fileId = f.id) AS chunkCount FROM files f ORDER BY f.relativePath LIMIT ? OFFSET ?", 2, { bindLong(0, limit); bindLong(1, offset) }) { cursor ->
        ListFilesWithChunks(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * Chunk counts per file for one directory, paged by relative path.
   */
  public fun listFilesWithChunksForDirectory(directoryId: Long, limit: Long, offset: Long): Query<ListFilesWithChunksForDirectory> =
      query(130, arrayOf("files", "chunks"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM chunks c WHERE c.fileId = f.id) AS chunkCount FROM files f WHERE f.directoryId = ? ORDER BY f.relativePath LIMIT ? OFFSET ?", 3, { bindLong(0, directoryId); bindLong(1, limit); bindLong(2, offset) }) { cursor ->
        ListFilesWithChunksForDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * Symbol counts per file for one directory, paged by relative path.
   */
  public fun listFilesWithDirectory(directoryId: Long, limit: Long, offset: Long): Query<ListFilesWithDirectory> =
      query(131, arrayOf("files", "symbols"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM symbols s WHERE s.fileId = f.id) AS symbolCount FROM files f WHERE f.directoryId = ? ORDER BY f.relativePath LIMIT ? OFFSET ?", 3, { bindLong(0, directoryId); bindLong(1, limit); bindLong(2, offset) }) { cursor ->
        ListFilesWithDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * Exact language match; files with a null language never match.
   */
  public fun listFilesWithLanguage(language: String, limit: Long, offset: Long): Query<ListFilesWithLanguage> =
      query(132, arrayOf("files", "symbols"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM symbols s WHERE s.fileId = f.id) AS symbolCount FROM files f WHERE f.language = ? ORDER BY f.relativePath LIMIT ? OFFSET ?", 3, { bindString(0, language); bindLong(1, limit); bindLong(2, offset) }) { cursor ->
        ListFilesWithLanguage(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * The caller supplies the LIKE pattern with its wildcards, for example "src/%.kt"; it is not
   * wrapped here.
   */
  public fun listFilesWithPattern(pattern: String, limit: Long, offset: Long): Query<ListFilesWithPattern> =
      query(133, arrayOf("files", "symbols"), "SELECT f.id, f.relativePath, f.fullPath, f.language, f.sizeBytes, (SELECT COUNT(*) FROM symbols s WHERE s.fileId = f.id) AS symbolCount FROM files f WHERE f.relativePath LIKE ? ORDER BY f.relativePath LIMIT ? OFFSET ?", 3, { bindString(0, pattern); bindLong(1, limit); bindLong(2, offset) }) { cursor ->
        ListFilesWithPattern(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getLong(4), cursor.getLong(5)!!)
      }

  /**
   * Joins each vector with its message and sorts by conversation then seq; messages without an
   * embedding are left out.
   */
  public fun listMessageEmbeddingsForBusiness(businessId: String): Query<ListMessageEmbeddingsForBusiness> =
      query(134, arrayOf("message_embeddings", "conversation_messages"), "SELECT e.messageId, e.model, e.dims, e.vector, m.conversationId, m.seq, m.turnId, m.role, m.content FROM message_embeddings e JOIN conversation_messages m ON m.id = e.messageId WHERE e.businessId = ? ORDER BY m.conversationId, m.seq", 1, { bindString(0, businessId) }) { cursor ->
        ListMessageEmbeddingsForBusiness(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!, cursor.getString(6)!!, cursor.getString(7)!!, cursor.getString(8)!!)
      }

  /**
   * Filters on the embedding's conversationId and sorts by the message's seq.
   */
  public fun listMessageEmbeddingsForConversation(conversationId: String): Query<ListMessageEmbeddingsForConversation> =
      query(135, arrayOf("message_embeddings", "conversation_messages"), "SELECT e.messageId, e.model, e.dims, e.vector, m.conversationId, m.seq, m.turnId, m.role, m.content FROM message_embeddings e JOIN conversation_messages m ON m.id = e.messageId WHERE e.conversationId = ? ORDER BY m.seq", 1, { bindString(0, conversationId) }) { cursor ->
        ListMessageEmbeddingsForConversation(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getBytes(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!, cursor.getString(6)!!, cursor.getString(7)!!, cursor.getString(8)!!)
      }

  /**
   * Sorts by messageId, then ordinal, so a message's images come together in order.
   */
  public fun listMessageImagesForConversation(conversationId: String): Query<Message_images> =
      query(136, arrayOf("message_images"), "SELECT * FROM message_images WHERE conversationId = ? ORDER BY messageId, ordinal", 1, { bindString(0, conversationId) }) { cursor ->
        Message_images(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!, cursor.getString(6), cursor.getString(7), cursor.getLong(8)!!)
      }

  /**
   * Selects entities never synced or changed since their last sync: updatedAt 200 with syncedAt
   * 150 is listed, while updatedAt 150 with syncedAt 150 is not.
   */
  public fun listSyncableKgEntities(): Query<Kg_entities> =
      query(137, arrayOf("kg_entities"), "SELECT * FROM kg_entities WHERE syncedAt IS NULL OR updatedAt > syncedAt ORDER BY id", 0, null) { cursor ->
        Kg_entities(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9))
      }

  /**
   * exportedTo binds at index 0 and the ids from index 1, so three ids give four parameters and
   * "IN (?,?,?)". The SQL varies with the size, so the identifier is null.
   */
  public suspend fun markTestSamplesExported(exportedTo: String, id: Collection<Long>): Long =
      exec(null, """UPDATE model_test_samples SET exportedTo = ? WHERE id IN ${createArguments(id.size)}""", 1 + id.size, arrayOf("model_test_samples"), { bindString(0, exportedTo); id.forEachIndexed { index, value -> bindLong(1 + index, value) } })

  /**
   * MAX over no rows still returns one row whose maxSeq is null, which is why the field is
   * nullable.
   */
  public fun maxSeqForConversation(conversationId: String): Query<MaxSeqForConversation> =
      query(139, arrayOf("conversation_messages"), "SELECT MAX(seq) AS maxSeq FROM conversation_messages WHERE conversationId = ?", 1, { bindString(0, conversationId) }) { cursor ->
        MaxSeqForConversation(cursor.getLong(0))
      }

  /**
   * Returns hash and model for each stored message vector of one conversation, with no fixed row
   * order.
   */
  public fun messageEmbeddingHashes(conversationId: String): Query<MessageEmbeddingHashes> =
      query(140, arrayOf("message_embeddings"), "SELECT messageId, contentHash, model FROM message_embeddings WHERE conversationId = ?", 1, { bindString(0, conversationId) }) { cursor ->
        MessageEmbeddingHashes(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!)
      }

  /**
   * The IS NOT NULL filter is what makes the non-null read of filePath hold.
   */
  public fun messageImagePathsForConversation(conversationId: String): Query<MessageImagePathsForConversation> =
      query(141, arrayOf("message_images"), "SELECT id, filePath FROM message_images WHERE conversationId = ? AND filePath IS NOT NULL", 1, { bindString(0, conversationId) }) { cursor ->
        MessageImagePathsForConversation(cursor.getString(0)!!, cursor.getString(1)!!)
      }

  /**
   * One row per model, provider and local flag since the time given, most calls first; COALESCE
   * turns sums over null token counts into 0.
   */
  public fun modelCallsByModelSince(since: Long): Query<ModelCallsByModelSince> =
      query(142, arrayOf("ai_model_calls"), "SELECT modelId, providerId, isLocal, COUNT(*) AS calls, COALESCE(SUM(inputTokens), 0) AS inputTokens, COALESCE(SUM(outputTokens), 0) AS outputTokens FROM ai_model_calls WHERE createdAt >= ? GROUP BY modelId, providerId, isLocal ORDER BY calls DESC", 1, { bindLong(0, since) }) { cursor ->
        ModelCallsByModelSince(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!)
      }

  /**
   * Raw rows since the time given, newest first; the bound is inclusive.
   */
  public fun modelCallsSince(since: Long): Query<Ai_model_calls> =
      query(143, arrayOf("ai_model_calls"), "SELECT * FROM ai_model_calls WHERE createdAt >= ? ORDER BY createdAt DESC", 1, { bindLong(0, since) }) { cursor ->
        Ai_model_calls(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!)
      }

  /**
   * COUNT gives 0 when there are no rows while the sums give null, so only totalCalls is non-null;
   * localCalls is the sum of isLocal.
   */
  public fun modelCallStatsSince(since: Long): Query<ModelCallStatsSince> =
      query(144, arrayOf("ai_model_calls"), "SELECT COUNT(*) AS totalCalls, SUM(isLocal) AS localCalls, SUM(inputTokens) AS totalInputTokens, SUM(outputTokens) AS totalOutputTokens FROM ai_model_calls WHERE createdAt >= ?", 1, { bindLong(0, since) }) { cursor ->
        ModelCallStatsSince(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2), cursor.getLong(3))
      }

  /**
   * Lists only the ids of stored messages, so a caller can tell which messages are already saved
   * without reading their content.
   */
  public fun persistedMessageIds(conversationId: String): Query<String> =
      query(145, arrayOf("conversation_messages"), "SELECT id FROM conversation_messages WHERE conversationId = ?", 1, { bindString(0, conversationId) }) { cursor -> cursor.getString(0)!! }

  /**
   * Sets the resolved callee id on one edge; it drops out of unresolvedCallEdgesForDirectory and
   * getCallersForSymbolId starts finding it.
   */
  public suspend fun resolveCallEdge(calleeSymbolId: Long, id: Long): Long =
      exec(146, "UPDATE call_edges SET calleeSymbolId = ? WHERE id = ?", 2, arrayOf("call_edges"), { bindLong(0, calleeSymbolId); bindLong(1, id) })

  /**
   * Runs the same UPDATE as resolveCallEdge under its own statement identifier.
   */
  public suspend fun resolveCallEdgeCallee(calleeSymbolId: Long, id: Long): Long =
      exec(147, "UPDATE call_edges SET calleeSymbolId = ? WHERE id = ?", 2, arrayOf("call_edges"), { bindLong(0, calleeSymbolId); bindLong(1, id) })

  /**
   * Sets the resolved parent id on one relation; it then drops out of
   * unresolvedTypeRelationsForDirectory.
   */
  public suspend fun resolveTypeRelation(parentSymbolId: Long, id: Long): Long =
      exec(148, "UPDATE type_relations SET parentSymbolId = ? WHERE id = ?", 2, arrayOf("type_relations"), { bindLong(0, parentSymbolId); bindLong(1, id) })

  /**
   * Runs the same UPDATE as resolveTypeRelation under its own statement identifier.
   */
  public suspend fun resolveTypeRelationParent(parentSymbolId: Long, id: Long): Long =
      exec(149, "UPDATE type_relations SET parentSymbolId = ? WHERE id = ?", 2, arrayOf("type_relations"), { bindLong(0, parentSymbolId); bindLong(1, id) })

  /**
   * The caller gives the full LIKE pattern; results run newest first across all conversations.
   */
  public fun searchConversationMessages(pattern: String, limit: Long): Query<Conversation_messages> =
      query(150, arrayOf("conversation_messages"), "SELECT * FROM conversation_messages WHERE content LIKE ? ORDER BY createdAt DESC LIMIT ?", 2, { bindString(0, pattern); bindLong(1, limit) }) { cursor ->
        Conversation_messages(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getString(7), cursor.getLong(8)!!)
      }

  /**
   * Limits the match to one conversation and returns hits in seq order rather than by time.
   */
  public fun searchConversationMessagesInConversation(conversationId: String, pattern: String, limit: Long): Query<Conversation_messages> =
      query(151, arrayOf("conversation_messages"), "SELECT * FROM conversation_messages WHERE conversationId = ? AND content LIKE ? ORDER BY seq LIMIT ?", 3, { bindString(0, conversationId); bindString(1, pattern); bindLong(2, limit) }) { cursor ->
        Conversation_messages(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getString(7), cursor.getLong(8)!!)
      }

  /**
   * The same text is usually passed as both patterns, once for name and once for signature;
   * results sort by name and page by offset.
   */
  public fun searchSymbolsBasic(name: String, signature: String, limit: Long, offset: Long): Query<SearchSymbolsBasic> =
      query(152, arrayOf("symbols", "files"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE (s.name LIKE ? OR s.signature LIKE ?) ORDER BY s.name LIMIT ? OFFSET ?", 4, { bindString(0, name); bindString(1, signature); bindLong(2, limit); bindLong(3, offset) }) { cursor ->
        SearchSymbolsBasic(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Adds a directory filter to the name-or-signature match; the parentheses keep the OR from
   * bypassing it.
   */
  public fun searchSymbolsWithDirectory(name: String, signature: String, directoryId: Long, limit: Long, offset: Long): Query<SearchSymbolsWithDirectory> =
      query(153, arrayOf("symbols", "files"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE (s.name LIKE ? OR s.signature LIKE ?) AND f.directoryId = ? ORDER BY s.name LIMIT ? OFFSET ?", 5, { bindString(0, name); bindString(1, signature); bindLong(2, directoryId); bindLong(3, limit); bindLong(4, offset) }) { cursor ->
        SearchSymbolsWithDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Adds an exact kind filter to the name-or-signature match.
   */
  public fun searchSymbolsWithKind(name: String, signature: String, kind: String, limit: Long, offset: Long): Query<SearchSymbolsWithKind> =
      query(154, arrayOf("symbols", "files"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE (s.name LIKE ? OR s.signature LIKE ?) AND s.kind = ? ORDER BY s.name LIMIT ? OFFSET ?", 5, { bindString(0, name); bindString(1, signature); bindString(2, kind); bindLong(3, limit); bindLong(4, offset) }) { cursor ->
        SearchSymbolsWithKind(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * Both kind and directory filters apply after the grouped OR; parameters bind in the listed
   * order up to offset at index 5.
   */
  public fun searchSymbolsWithKindAndDirectory(name: String, signature: String, kind: String, directoryId: Long, limit: Long, offset: Long): Query<SearchSymbolsWithKindAndDirectory> =
      query(155, arrayOf("symbols", "files"), "SELECT s.id, s.name, s.kind, s.lineNumber, s.signature, f.relativePath, f.fullPath FROM symbols s JOIN files f ON f.id = s.fileId WHERE (s.name LIKE ? OR s.signature LIKE ?) AND s.kind = ? AND f.directoryId = ? ORDER BY s.name LIMIT ? OFFSET ?", 6, { bindString(0, name); bindString(1, signature); bindString(2, kind); bindLong(3, directoryId); bindLong(4, limit); bindLong(5, offset) }) { cursor ->
        SearchSymbolsWithKindAndDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getLong(3), cursor.getString(4), cursor.getString(5)!!, cursor.getString(6)!!)
      }

  /**
   * LIKE over the stored content scans whole file texts; files with null content can still match
   * on path.
   */
  public fun searchTextBasic(content: String, relativePath: String, limit: Long): Query<SearchTextBasic> =
      query(156, arrayOf("files"), "SELECT f.id, f.relativePath, f.fullPath, f.language FROM files f WHERE (f.content LIKE ? OR f.relativePath LIKE ?) ORDER BY f.relativePath LIMIT ?", 3, { bindString(0, content); bindString(1, relativePath); bindLong(2, limit) }) { cursor ->
        SearchTextBasic(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3))
      }

  /**
   * The same search limited to one directory.
   */
  public fun searchTextWithDirectory(content: String, relativePath: String, directoryId: Long, limit: Long): Query<SearchTextWithDirectory> =
      query(157, arrayOf("files"), "SELECT f.id, f.relativePath, f.fullPath, f.language FROM files f WHERE (f.content LIKE ? OR f.relativePath LIKE ?) AND f.directoryId = ? ORDER BY f.relativePath LIMIT ?", 4, { bindString(0, content); bindString(1, relativePath); bindLong(2, directoryId); bindLong(3, limit) }) { cursor ->
        SearchTextWithDirectory(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3))
      }

  /**
   * The same search limited to one directory and one language.
   */
  public fun searchTextWithDirectoryAndLanguage(content: String, relativePath: String, directoryId: Long, language: String, limit: Long): Query<SearchTextWithDirectoryAndLanguage> =
      query(158, arrayOf("files"), "SELECT f.id, f.relativePath, f.fullPath, f.language FROM files f WHERE (f.content LIKE ? OR f.relativePath LIKE ?) AND f.directoryId = ? AND f.language = ? ORDER BY f.relativePath LIMIT ?", 5, { bindString(0, content); bindString(1, relativePath); bindLong(2, directoryId); bindString(3, language); bindLong(4, limit) }) { cursor ->
        SearchTextWithDirectoryAndLanguage(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3))
      }

  /**
   * The same search limited to one language.
   */
  public fun searchTextWithLanguage(content: String, relativePath: String, language: String, limit: Long): Query<SearchTextWithLanguage> =
      query(159, arrayOf("files"), "SELECT f.id, f.relativePath, f.fullPath, f.language FROM files f WHERE (f.content LIKE ? OR f.relativePath LIKE ?) AND f.language = ? ORDER BY f.relativePath LIMIT ?", 4, { bindString(0, content); bindString(1, relativePath); bindString(2, language); bindLong(3, limit) }) { cursor ->
        SearchTextWithLanguage(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3))
      }

  /**
   * Also bumps updatedAt, which moves the conversation in listConversations.
   */
  public suspend fun setConversationPrivateMode(private_mode: Long, updatedAt: Long, id: String): Long =
      exec(160, "UPDATE conversations SET private_mode = ?, updatedAt = ? WHERE id = ?", 3, arrayOf("conversations"), { bindLong(0, private_mode); bindLong(1, updatedAt); bindString(2, id) })

  /**
   * INSERT OR REPLACE writes all four fields, so a null passed for one clears it rather than
   * keeping the old value.
   */
  public suspend fun setKnowledgeSyncState(business_id: String, server_cursor: String?, last_push_at: Long?, last_pull_at: Long?): Long =
      exec(161, "INSERT OR REPLACE INTO knowledge_sync_state(businessId, serverCursor, lastPushAt, lastPullAt) VALUES (?, ?, ?, ?)", 4, arrayOf("knowledge_sync_state"), { bindString(0, business_id); bindString(1, server_cursor); bindLong(2, last_push_at); bindLong(3, last_pull_at) })

  /**
   * Counts symbols through their files' directory; one row always, 0 when empty.
   */
  public fun symbolCountForDirectory(directoryId: Long): Query<Long> =
      query(162, arrayOf("symbols", "files"), "SELECT COUNT(*) FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.directoryId = ?", 1, { bindLong(0, directoryId) }) { cursor -> cursor.getLong(0)!! }

  /**
   * Files with a null language are excluded, which makes the non-null read of language hold.
   */
  public fun symbolCountsByLanguage(): Query<SymbolCountsByLanguage> =
      query(163, arrayOf("symbols", "files"), "SELECT f.language, COUNT(*) AS count FROM symbols s JOIN files f ON f.id = s.fileId WHERE f.language IS NOT NULL GROUP BY f.language", 0, null) { cursor ->
        SymbolCountsByLanguage(cursor.getString(0)!!, cursor.getLong(1)!!)
      }

  /**
   * Full symbol rows of one file in line order, mapped by position.
   */
  public fun symbolsForFile(fileId: Long): Query<Symbols> =
      query(164, arrayOf("symbols"), "SELECT * FROM symbols WHERE fileId = ? ORDER BY lineNumber", 1, { bindLong(0, fileId) }) { cursor ->
        Symbols(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getLong(4), cursor.getString(5), cursor.getLong(6), cursor.getLong(7))
      }

  /**
   * A path counts as a test if, lowercased, it contains "test" or "spec"; content must contain
   * `name` as a substring, so "parse" also matches "parseAll". % and _ in the name act as
   * wildcards.
   */
  public fun testsForSymbol(name: String, limit: Long): Query<TestsForSymbol> =
      query(165, arrayOf("files"), "SELECT f.fullPath, f.relativePath FROM files f WHERE (lower(f.relativePath) LIKE '%test%' OR lower(f.relativePath) LIKE '%spec%') AND f.content LIKE '%' || ? || '%' ORDER BY f.relativePath LIMIT ?", 2, { bindString(0, name); bindLong(1, limit) }) { cursor ->
        TestsForSymbol(cursor.getString(0)!!, cursor.getString(1)!!)
      }

  /**
   * Per-tool totals since the time given, most calls first; COALESCE keeps every total at 0
   * instead of null.
   */
  public fun toolCallsByToolSince(since: Long): Query<ToolCallsByToolSince> =
      query(166, arrayOf("mcp_tool_calls"), "SELECT toolName, COUNT(*) AS calls, COALESCE(SUM(success), 0) AS successes, COALESCE(SUM(durationMs), 0) AS totalDurationMs, COALESCE(MAX(durationMs), 0) AS maxDurationMs, COALESCE(MIN(durationMs), 0) AS minDurationMs, COALESCE(SUM(tokenEstimate), 0) AS totalTokenEstimate FROM mcp_tool_calls WHERE createdAt >= ? GROUP BY toolName ORDER BY calls DESC", 1, { bindLong(0, since) }) { cursor ->
        ToolCallsByToolSince(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getLong(4)!!, cursor.getLong(5)!!, cursor.getLong(6)!!)
      }

  /**
   * An empty window gives totalCalls 0 and null for the rest; firstCallAt is the earliest
   * createdAt on or after `since`.
   */
  public fun toolCallStatsSince(since: Long): Query<ToolCallStatsSince> =
      query(167, arrayOf("mcp_tool_calls"), "SELECT COUNT(*) AS totalCalls, SUM(success) AS successCalls, SUM(durationMs) AS totalDurationMs, SUM(tokenEstimate) AS totalTokenEstimate, MIN(createdAt) AS firstCallAt FROM mcp_tool_calls WHERE createdAt >= ?", 1, { bindLong(0, since) }) { cursor ->
        ToolCallStatsSince(cursor.getLong(0)!!, cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4))
      }

  /**
   * Lists edges with no callee id in one directory, in id order, as input for resolveCallEdge;
   * `limit` bounds each batch.
   */
  public fun unresolvedCallEdgesForDirectory(directoryId: Long, limit: Long): Query<UnresolvedCallEdgesForDirectory> =
      query(168, arrayOf("call_edges", "files"), "SELECT ce.id, ce.callerFileId, ce.calleeName FROM call_edges ce JOIN files f ON f.id = ce.callerFileId WHERE ce.calleeSymbolId IS NULL AND f.directoryId = ? ORDER BY ce.id LIMIT ?", 2, { bindLong(0, directoryId); bindLong(1, limit) }) { cursor ->
        UnresolvedCallEdgesForDirectory(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!)
      }

  /**
   * Unresolved relations of one directory with the child's file id, for matching to
   * resolveTypeRelation; `limit` bounds each batch.
   */
  public fun unresolvedTypeRelationsForDirectory(directoryId: Long, limit: Long): Query<UnresolvedTypeRelationsForDirectory> =
      query(169, arrayOf("type_relations", "symbols", "files"), "SELECT tr.id, s.fileId AS childFileId, tr.parentName FROM type_relations tr JOIN symbols s ON s.id = tr.childSymbolId JOIN files f ON f.id = s.fileId WHERE tr.parentSymbolId IS NULL AND f.directoryId = ? ORDER BY tr.id LIMIT ?", 2, { bindLong(0, directoryId); bindLong(1, limit) }) { cursor ->
        UnresolvedTypeRelationsForDirectory(cursor.getLong(0)!!, cursor.getLong(1)!!, cursor.getString(2)!!)
      }

  /**
   * Rewrites the run's result fields in one statement; the id binds last, at index 8.
   */
  public suspend fun updateAgentRunStatus(status: String, completed_at: Long?, input_tokens: Long, output_tokens: Long, cost_micros: Long, edit_count: Long, transcript_json: String?, transcript_path: String?, id: String): Long =
      exec(170, "UPDATE agent_runs SET status = ?, completedAt = ?, inputTokens = ?, outputTokens = ?, costMicros = ?, editCount = ?, transcriptJson = ?, transcriptPath = ? WHERE id = ?", 9, arrayOf("agent_runs"), { bindString(0, status); bindLong(1, completed_at); bindLong(2, input_tokens); bindLong(3, output_tokens); bindLong(4, cost_micros); bindLong(5, edit_count); bindString(6, transcript_json); bindString(7, transcript_path); bindString(8, id) })

  /**
   * Sets the stored message count and updatedAt; the count is whatever the caller passes and is
   * not derived from the messages table.
   */
  public suspend fun updateConversationCount(messageCount: Long, updatedAt: Long, id: String): Long =
      exec(171, "UPDATE conversations SET messageCount = ?, updatedAt = ? WHERE id = ?", 3, arrayOf("conversations"), { bindLong(0, messageCount); bindLong(1, updatedAt); bindString(2, id) })

  /**
   * Sets the title and bumps updatedAt.
   */
  public suspend fun updateConversationTitle(title: String, updatedAt: Long, id: String): Long =
      exec(172, "UPDATE conversations SET title = ?, updatedAt = ? WHERE id = ?", 3, arrayOf("conversations"), { bindString(0, title); bindLong(1, updatedAt); bindString(2, id) })

  /**
   * Replaces the bookmark bytes; null clears them.
   */
  public suspend fun updateDirectoryBookmark(bookmark: ByteArray?, id: Long): Long =
      exec(173, "UPDATE directories SET bookmark = ? WHERE id = ?", 2, arrayOf("directories"), { bindBytes(0, bookmark); bindLong(1, id) })

  /**
   * Updates the index time and file count together; lastIndexed may be null.
   */
  public suspend fun updateDirectoryStats(lastIndexed: Long?, fileCount: Long, id: Long): Long =
      exec(174, "UPDATE directories SET lastIndexed = ?, fileCount = ? WHERE id = ?", 3, arrayOf("directories"), { bindLong(0, lastIndexed); bindLong(1, fileCount); bindLong(2, id) })

  /**
   * INSERT OR REPLACE replaces a colliding row as a delete plus insert; contentHash and model are
   * stored for getEmbeddingHashes to compare later.
   */
  public suspend fun upsertChunkEmbedding(chunkId: Long, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long): Long =
      exec(175, "INSERT OR REPLACE INTO chunk_embeddings(chunkId, model, dims, vector, contentHash, updatedAt) VALUES (?, ?, ?, ?, ?, ?)", 6, arrayOf("chunk_embeddings"), { bindLong(0, chunkId); bindString(1, model); bindLong(2, dims); bindBytes(3, vector); bindString(4, contentHash); bindLong(5, updatedAt) })

  /**
   * ON CONFLICT(id) DO UPDATE keeps the stored createdAt and leaves private_mode untouched, while
   * title, updatedAt, count, businessId and workspaceId take the new values.
   */
  public suspend fun upsertConversation(id: String, title: String, createdAt: Long, updatedAt: Long, messageCount: Long, businessId: String, workspaceId: String): Long =
      exec(176, "INSERT INTO conversations(id, title, createdAt, updatedAt, messageCount, businessId, workspaceId) VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(id) DO UPDATE SET title = excluded.title, updatedAt = excluded.updatedAt, messageCount = excluded.messageCount, businessId = excluded.businessId, workspaceId = excluded.workspaceId", 7, arrayOf("conversations"), { bindString(0, id); bindString(1, title); bindLong(2, createdAt); bindLong(3, updatedAt); bindLong(4, messageCount); bindString(5, businessId); bindString(6, workspaceId) })

  /**
   * Replaces a colliding message vector with the new one and stores the business id that
   * listMessageEmbeddingsForBusiness filters on.
   */
  public suspend fun upsertMessageEmbedding(messageId: String, conversationId: String, businessId: String, model: String, dims: Long, vector: ByteArray, contentHash: String, updatedAt: Long): Long =
      exec(177, "INSERT OR REPLACE INTO message_embeddings(messageId, conversationId, businessId, model, dims, vector, contentHash, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 8, arrayOf("message_embeddings"), { bindString(0, messageId); bindString(1, conversationId); bindString(2, businessId); bindString(3, model); bindLong(4, dims); bindBytes(5, vector); bindString(6, contentHash); bindLong(7, updatedAt) })

  /**
   * One metrics sample per call; loss, rates, token counts and memory are optional and bind as
   * null when absent.
   */
  public suspend fun insertTrainingMetric(job_id: String, attempt: Long, step: Long, kind: String, loss: Double?, lr: Double?, grad_norm: Double?, tokens_seen: Long?, tok_per_sec: Double?, peak_mem_bytes: Long?, created_at: Long): Long =
      exec(178, "INSERT INTO training_metrics(jobId, attempt, step, kind, loss, lr, gradNorm, tokensSeen, tokPerSec, peakMemBytes, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 11, arrayOf("training_metrics"), { bindString(0, job_id); bindLong(1, attempt); bindLong(2, step); bindString(3, kind); bindDouble(4, loss); bindDouble(5, lr); bindDouble(6, grad_norm); bindLong(7, tokens_seen); bindDouble(8, tok_per_sec); bindLong(9, peak_mem_bytes); bindLong(10, created_at) })

  /**
   * INSERT OR IGNORE on 40 columns: a row that breaks a constraint is skipped and the count is 0,
   * so a caller can tell a new job from an existing one.
   */
  public suspend fun insertTrainingJob(id: String, kind: String, state: String, phase: String?, name: String, specJson: String?, specHash: String?, specVersion: Long?, resolvedHash: String?, host: String, backend: String?, runtimeProfile: String?, runDir: String, attempt: Long, stepsDone: Long, stepsTotal: Long?, lastLoss: Double?, lastEvalLoss: Double?, baselineEvalLoss: Double?, etaSeconds: Long?, lastSeq: Long, checkpointPath: String?, resumeFidelity: String?, stopReason: String?, parkedReason: String?, failureCode: String?, failureMessage: String?, failureHint: String?, failureRetryable: Long?, outputModelIds: String?, parentJobId: String?, parentModelId: String?, submittedBy: String, idempotencyKey: String?, priority: Long, createdAt: Long, startedAt: Long?, updatedAt: Long, finishedAt: Long?, purgedAt: Long?): Long =
      exec(179, "INSERT OR IGNORE INTO training_jobs(id, kind, state, phase, name, specJson, specHash, specVersion, resolvedHash, host, backend, runtimeProfile, runDir, attempt, stepsDone, stepsTotal, lastLoss, lastEvalLoss, baselineEvalLoss, etaSeconds, lastSeq, checkpointPath, resumeFidelity, stopReason, parkedReason, failureCode, failureMessage, failureHint, failureRetryable, outputModelIds, parentJobId, parentModelId, submittedBy, idempotencyKey, priority, createdAt, startedAt, updatedAt, finishedAt, purgedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 40, arrayOf("training_jobs"), { bindString(0, id); bindString(1, kind); bindString(2, state); bindString(3, phase); bindString(4, name); bindString(5, specJson); bindString(6, specHash); bindLong(7, specVersion); bindString(8, resolvedHash); bindString(9, host); bindString(10, backend); bindString(11, runtimeProfile); bindString(12, runDir); bindLong(13, attempt); bindLong(14, stepsDone); bindLong(15, stepsTotal); bindDouble(16, lastLoss); bindDouble(17, lastEvalLoss); bindDouble(18, baselineEvalLoss); bindLong(19, etaSeconds); bindLong(20, lastSeq); bindString(21, checkpointPath); bindString(22, resumeFidelity); bindString(23, stopReason); bindString(24, parkedReason); bindString(25, failureCode); bindString(26, failureMessage); bindString(27, failureHint); bindLong(28, failureRetryable); bindString(29, outputModelIds); bindString(30, parentJobId); bindString(31, parentModelId); bindString(32, submittedBy); bindString(33, idempotencyKey); bindLong(34, priority); bindLong(35, createdAt); bindLong(36, startedAt); bindLong(37, updatedAt); bindLong(38, finishedAt); bindLong(39, purgedAt) })

  /**
   * Overwrites every column but id, so a caller must pass current values for fields it means to
   * keep; id binds last, at index 39.
   */
  public suspend fun updateTrainingJob(kind: String, state: String, phase: String?, name: String, specJson: String?, specHash: String?, specVersion: Long?, resolvedHash: String?, host: String, backend: String?, runtimeProfile: String?, runDir: String, attempt: Long, stepsDone: Long, stepsTotal: Long?, lastLoss: Double?, lastEvalLoss: Double?, baselineEvalLoss: Double?, etaSeconds: Long?, lastSeq: Long, checkpointPath: String?, resumeFidelity: String?, stopReason: String?, parkedReason: String?, failureCode: String?, failureMessage: String?, failureHint: String?, failureRetryable: Long?, outputModelIds: String?, parentJobId: String?, parentModelId: String?, submittedBy: String, idempotencyKey: String?, priority: Long, createdAt: Long, startedAt: Long?, updatedAt: Long, finishedAt: Long?, purgedAt: Long?, id: String): Long =
      exec(180, "UPDATE training_jobs SET kind = ?, state = ?, phase = ?, name = ?, specJson = ?, specHash = ?, specVersion = ?, resolvedHash = ?, host = ?, backend = ?, runtimeProfile = ?, runDir = ?, attempt = ?, stepsDone = ?, stepsTotal = ?, lastLoss = ?, lastEvalLoss = ?, baselineEvalLoss = ?, etaSeconds = ?, lastSeq = ?, checkpointPath = ?, resumeFidelity = ?, stopReason = ?, parkedReason = ?, failureCode = ?, failureMessage = ?, failureHint = ?, failureRetryable = ?, outputModelIds = ?, parentJobId = ?, parentModelId = ?, submittedBy = ?, idempotencyKey = ?, priority = ?, createdAt = ?, startedAt = ?, updatedAt = ?, finishedAt = ?, purgedAt = ? WHERE id = ?", 40, arrayOf("training_jobs"), { bindString(0, kind); bindString(1, state); bindString(2, phase); bindString(3, name); bindString(4, specJson); bindString(5, specHash); bindLong(6, specVersion); bindString(7, resolvedHash); bindString(8, host); bindString(9, backend); bindString(10, runtimeProfile); bindString(11, runDir); bindLong(12, attempt); bindLong(13, stepsDone); bindLong(14, stepsTotal); bindDouble(15, lastLoss); bindDouble(16, lastEvalLoss); bindDouble(17, baselineEvalLoss); bindLong(18, etaSeconds); bindLong(19, lastSeq); bindString(20, checkpointPath); bindString(21, resumeFidelity); bindString(22, stopReason); bindString(23, parkedReason); bindString(24, failureCode); bindString(25, failureMessage); bindString(26, failureHint); bindLong(27, failureRetryable); bindString(28, outputModelIds); bindString(29, parentJobId); bindString(30, parentModelId); bindString(31, submittedBy); bindString(32, idempotencyKey); bindLong(33, priority); bindLong(34, createdAt); bindLong(35, startedAt); bindLong(36, updatedAt); bindLong(37, finishedAt); bindLong(38, purgedAt); bindString(39, id) })

  /** A write that changes no value, so the enclosing transaction takes the write lock before it reads. */
  public suspend fun lockTrainingJob(id: String): Long =
      exec(null, "UPDATE training_jobs SET id = id WHERE id = ?", 1, emptyArray(), { bindString(0, id) })

  /**
   * Zero or one job; the mapper reads 40 columns by position, so it tracks the table's column
   * order.
   */
  public fun selectTrainingJob(id: String): Query<Training_jobs> =
      query(181, arrayOf("training_jobs"), "SELECT * FROM training_jobs WHERE id = ?", 1, { bindString(0, id) }) { cursor ->
        Training_jobs(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getString(9)!!, cursor.getString(10), cursor.getString(11), cursor.getString(12)!!, cursor.getLong(13)!!, cursor.getLong(14)!!, cursor.getLong(15), cursor.getDouble(16), cursor.getDouble(17), cursor.getDouble(18), cursor.getLong(19), cursor.getLong(20)!!, cursor.getString(21), cursor.getString(22), cursor.getString(23), cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27), cursor.getLong(28), cursor.getString(29), cursor.getString(30), cursor.getString(31), cursor.getString(32)!!, cursor.getString(33), cursor.getLong(34)!!, cursor.getLong(35)!!, cursor.getLong(36), cursor.getLong(37)!!, cursor.getLong(38), cursor.getLong(39))
      }

  /**
   * Each filter is skipped when its value is null: state "running", kind null and beforeCreatedAt
   * 1000 return running jobs of any kind created before 1000, newest first, up to `limit`.
   * Numbered parameters let each value be bound once and used twice.
   */
  public fun selectTrainingJobs(state: String?, kind: String?, beforeCreatedAt: Long?, limit: Long): Query<Training_jobs> =
      query(182, arrayOf("training_jobs"), "SELECT * FROM training_jobs WHERE (?1 IS NULL OR state = ?1) AND (?2 IS NULL OR kind = ?2) AND (?3 IS NULL OR createdAt < ?3) ORDER BY createdAt DESC LIMIT ?4", 4, { bindString(0, state); bindString(1, kind); bindLong(2, beforeCreatedAt); bindLong(3, limit) }) { cursor ->
        Training_jobs(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getString(9)!!, cursor.getString(10), cursor.getString(11), cursor.getString(12)!!, cursor.getLong(13)!!, cursor.getLong(14)!!, cursor.getLong(15), cursor.getDouble(16), cursor.getDouble(17), cursor.getDouble(18), cursor.getLong(19), cursor.getLong(20)!!, cursor.getString(21), cursor.getString(22), cursor.getString(23), cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27), cursor.getLong(28), cursor.getString(29), cursor.getString(30), cursor.getString(31), cursor.getString(32)!!, cursor.getString(33), cursor.getLong(34)!!, cursor.getLong(35)!!, cursor.getLong(36), cursor.getLong(37)!!, cursor.getLong(38), cursor.getLong(39))
      }

  /**
   * Returns the newest job with that key created at or after sinceMillis, so a key repeated
   * outside the window finds nothing.
   */
  public fun selectTrainingJobByIdempotencyKey(idempotencyKey: String, sinceMillis: Long): Query<Training_jobs> =
      query(183, arrayOf("training_jobs"), "SELECT * FROM training_jobs WHERE idempotencyKey = ? AND createdAt >= ? ORDER BY createdAt DESC LIMIT 1", 2, { bindString(0, idempotencyKey); bindLong(1, sinceMillis) }) { cursor ->
        Training_jobs(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3), cursor.getString(4)!!, cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getString(9)!!, cursor.getString(10), cursor.getString(11), cursor.getString(12)!!, cursor.getLong(13)!!, cursor.getLong(14)!!, cursor.getLong(15), cursor.getDouble(16), cursor.getDouble(17), cursor.getDouble(18), cursor.getLong(19), cursor.getLong(20)!!, cursor.getString(21), cursor.getString(22), cursor.getString(23), cursor.getString(24), cursor.getString(25), cursor.getString(26), cursor.getString(27), cursor.getLong(28), cursor.getString(29), cursor.getString(30), cursor.getString(31), cursor.getString(32)!!, cursor.getString(33), cursor.getLong(34)!!, cursor.getLong(35)!!, cursor.getLong(36), cursor.getLong(37)!!, cursor.getLong(38), cursor.getLong(39))
      }

  /**
   * Plain INSERT of one attempt row for the job and attempt number.
   */
  public suspend fun insertTrainingAttempt(jobId: String, attempt: Long, rootPid: Long?, rootStartedAt: Long?, workerPid: Long?, resumedFrom: String?, resumeFidelity: String?, ingestOffset: Long, exitCode: Long?, exitSignal: Long?, endState: String?, startedAt: Long, endedAt: Long?): Long =
      exec(184, "INSERT INTO training_attempts(jobId, attempt, rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity, ingestOffset, exitCode, exitSignal, endState, startedAt, endedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 13, arrayOf("training_attempts"), { bindString(0, jobId); bindLong(1, attempt); bindLong(2, rootPid); bindLong(3, rootStartedAt); bindLong(4, workerPid); bindString(5, resumedFrom); bindString(6, resumeFidelity); bindLong(7, ingestOffset); bindLong(8, exitCode); bindLong(9, exitSignal); bindString(10, endState); bindLong(11, startedAt); bindLong(12, endedAt) })

  /**
   * Selects the row by jobId and attempt, which bind last at indexes 11 and 12; every other field
   * is overwritten.
   */
  public suspend fun updateTrainingAttempt(rootPid: Long?, rootStartedAt: Long?, workerPid: Long?, resumedFrom: String?, resumeFidelity: String?, ingestOffset: Long, exitCode: Long?, exitSignal: Long?, endState: String?, startedAt: Long, endedAt: Long?, jobId: String, attempt: Long): Long =
      exec(185, "UPDATE training_attempts SET rootPid = ?, rootStartedAt = ?, workerPid = ?, resumedFrom = ?, resumeFidelity = ?, ingestOffset = ?, exitCode = ?, exitSignal = ?, endState = ?, startedAt = ?, endedAt = ? WHERE jobId = ? AND attempt = ?", 13, arrayOf("training_attempts"), { bindLong(0, rootPid); bindLong(1, rootStartedAt); bindLong(2, workerPid); bindString(3, resumedFrom); bindString(4, resumeFidelity); bindLong(5, ingestOffset); bindLong(6, exitCode); bindLong(7, exitSignal); bindString(8, endState); bindLong(9, startedAt); bindLong(10, endedAt); bindString(11, jobId); bindLong(12, attempt) })

  /**
   * INSERT OR REPLACE writes the whole attempt row, replacing any row it collides with.
   */
  public suspend fun upsertTrainingAttempt(jobId: String, attempt: Long, rootPid: Long?, rootStartedAt: Long?, workerPid: Long?, resumedFrom: String?, resumeFidelity: String?, ingestOffset: Long, exitCode: Long?, exitSignal: Long?, endState: String?, startedAt: Long, endedAt: Long?): Long =
      exec(186, "INSERT OR REPLACE INTO training_attempts(jobId, attempt, rootPid, rootStartedAt, workerPid, resumedFrom, resumeFidelity, ingestOffset, exitCode, exitSignal, endState, startedAt, endedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 13, arrayOf("training_attempts"), { bindString(0, jobId); bindLong(1, attempt); bindLong(2, rootPid); bindLong(3, rootStartedAt); bindLong(4, workerPid); bindString(5, resumedFrom); bindString(6, resumeFidelity); bindLong(7, ingestOffset); bindLong(8, exitCode); bindLong(9, exitSignal); bindString(10, endState); bindLong(11, startedAt); bindLong(12, endedAt) })

  /**
   * Attempts of one job in attempt-number order.
   */
  public fun selectTrainingAttempts(jobId: String): Query<Training_attempts> =
      query(187, arrayOf("training_attempts"), "SELECT * FROM training_attempts WHERE jobId = ? ORDER BY attempt", 1, { bindString(0, jobId) }) { cursor ->
        Training_attempts(cursor.getString(0)!!, cursor.getLong(1)!!, cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7)!!, cursor.getLong(8), cursor.getLong(9), cursor.getString(10), cursor.getLong(11)!!, cursor.getLong(12))
      }

  /**
   * Returns samples after `afterStep`, strictly, with step then id as the order; a null kind
   * returns every kind. Passing the last step seen reads only newer samples.
   */
  public fun selectTrainingMetrics(jobId: String, afterStep: Long, kind: String?): Query<Training_metrics> =
      query(188, arrayOf("training_metrics"), "SELECT * FROM training_metrics WHERE jobId = ?1 AND step > ?2 AND (?3 IS NULL OR kind = ?3) ORDER BY step, id", 3, { bindString(0, jobId); bindLong(1, afterStep); bindString(2, kind) }) { cursor ->
        Training_metrics(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!, cursor.getString(4)!!, cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getLong(8), cursor.getDouble(9), cursor.getLong(10), cursor.getLong(11)!!)
      }

  /**
   * Deletes all metric samples of one job.
   */
  public suspend fun deleteTrainingMetricsForJob(jobId: String): Long =
      exec(189, "DELETE FROM training_metrics WHERE jobId = ?", 1, arrayOf("training_metrics"), { bindString(0, jobId) })

  /**
   * INSERT OR REPLACE writes the full dataset row; parentIds and formatGuess may be null.
   */
  public suspend fun upsertTrainingDataset(id: String, sha256: String, path: String, sourceName: String, formatGuess: String?, rows: Long, sizeBytes: Long, origin: String, parentIds: String?, createdAt: Long): Long =
      exec(190, "INSERT OR REPLACE INTO training_datasets(id, sha256, path, sourceName, formatGuess, rows, sizeBytes, origin, parentIds, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10, arrayOf("training_datasets"), { bindString(0, id); bindString(1, sha256); bindString(2, path); bindString(3, sourceName); bindString(4, formatGuess); bindLong(5, rows); bindLong(6, sizeBytes); bindString(7, origin); bindString(8, parentIds); bindLong(9, createdAt) })

  /**
   * Zero or one dataset by id.
   */
  public fun selectTrainingDataset(id: String): Query<Training_datasets> =
      query(191, arrayOf("training_datasets"), "SELECT * FROM training_datasets WHERE id = ?", 1, { bindString(0, id) }) { cursor ->
        Training_datasets(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9)!!)
      }

  /**
   * All datasets, newest first.
   */
  public fun selectTrainingDatasets(): Query<Training_datasets> =
      query(192, arrayOf("training_datasets"), "SELECT * FROM training_datasets ORDER BY createdAt DESC", 0, null) { cursor ->
        Training_datasets(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getString(7)!!, cursor.getString(8), cursor.getLong(9)!!)
      }

  /**
   * INSERT OR REPLACE over 24 columns; nullable descriptors such as sha256, arch and quant bind as
   * null when absent.
   */
  public suspend fun upsertLineage(id: String, origin: String, kind: String, format: String, location: String, path: String, sha256: String?, sizeBytes: Long?, arch: String?, paramCount: Long?, quant: String?, ctxLen: Long?, chatTemplateSha: String?, baseRef: String?, parentModelId: String?, jobId: String?, specHash: String?, resolvedHash: String?, datasetSha256: String?, verification: String?, status: String, displayName: String, createdAt: Long, updatedAt: Long): Long =
      exec(193, "INSERT OR REPLACE INTO local_model_lineage(id, origin, kind, format, location, path, sha256, sizeBytes, arch, paramCount, quant, ctxLen, chatTemplateSha, baseRef, parentModelId, jobId, specHash, resolvedHash, datasetSha256, verification, status, displayName, createdAt, updatedAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 24, arrayOf("local_model_lineage"), { bindString(0, id); bindString(1, origin); bindString(2, kind); bindString(3, format); bindString(4, location); bindString(5, path); bindString(6, sha256); bindLong(7, sizeBytes); bindString(8, arch); bindLong(9, paramCount); bindString(10, quant); bindLong(11, ctxLen); bindString(12, chatTemplateSha); bindString(13, baseRef); bindString(14, parentModelId); bindString(15, jobId); bindString(16, specHash); bindString(17, resolvedHash); bindString(18, datasetSha256); bindString(19, verification); bindString(20, status); bindString(21, displayName); bindLong(22, createdAt); bindLong(23, updatedAt) })

  /**
   * Sets status and updatedAt only; the status text is whatever the caller passes.
   */
  public suspend fun markLineageMissing(status: String, updatedAt: Long, id: String): Long =
      exec(194, "UPDATE local_model_lineage SET status = ?, updatedAt = ? WHERE id = ?", 3, arrayOf("local_model_lineage"), { bindString(0, status); bindLong(1, updatedAt); bindString(2, id) })

  /**
   * All lineage rows, newest first, mapped by position.
   */
  public fun selectLineage(): Query<Local_model_lineage> =
      query(195, arrayOf("local_model_lineage"), "SELECT * FROM local_model_lineage ORDER BY createdAt DESC", 0, null) { cursor ->
        Local_model_lineage(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getLong(9), cursor.getString(10), cursor.getLong(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)!!, cursor.getString(21)!!, cursor.getLong(22)!!, cursor.getLong(23)!!)
      }

  /**
   * Zero or one lineage row by id.
   */
  public fun selectLineageById(id: String): Query<Local_model_lineage> =
      query(196, arrayOf("local_model_lineage"), "SELECT * FROM local_model_lineage WHERE id = ?", 1, { bindString(0, id) }) { cursor ->
        Local_model_lineage(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getLong(9), cursor.getString(10), cursor.getLong(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)!!, cursor.getString(21)!!, cursor.getLong(22)!!, cursor.getLong(23)!!)
      }

  /**
   * Rows whose parentModelId equals the given id, newest first; a model's direct children only.
   */
  public fun selectLineageByParent(parentModelId: String): Query<Local_model_lineage> =
      query(197, arrayOf("local_model_lineage"), "SELECT * FROM local_model_lineage WHERE parentModelId = ? ORDER BY createdAt DESC", 1, { bindString(0, parentModelId) }) { cursor ->
        Local_model_lineage(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getLong(9), cursor.getString(10), cursor.getLong(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)!!, cursor.getString(21)!!, cursor.getLong(22)!!, cursor.getLong(23)!!)
      }

  /**
   * Lineage rows produced by one job, newest first.
   */
  public fun selectLineageByJob(jobId: String): Query<Local_model_lineage> =
      query(198, arrayOf("local_model_lineage"), "SELECT * FROM local_model_lineage WHERE jobId = ? ORDER BY createdAt DESC", 1, { bindString(0, jobId) }) { cursor ->
        Local_model_lineage(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!, cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6), cursor.getLong(7), cursor.getString(8), cursor.getLong(9), cursor.getString(10), cursor.getLong(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15), cursor.getString(16), cursor.getString(17), cursor.getString(18), cursor.getString(19), cursor.getString(20)!!, cursor.getString(21)!!, cursor.getLong(22)!!, cursor.getLong(23)!!)
      }

  /**
   * Stores one sample; verdict, correction and exportedTo start as given, and
   * markTestSamplesExported sets exportedTo later.
   */
  public suspend fun insertTestSample(modelId: String, compareModelId: String?, jobId: String?, source: String, promptJson: String, output: String, verdict: String?, correction: String?, exportedTo: String?, createdAt: Long): Long =
      exec(199, "INSERT INTO model_test_samples(modelId, compareModelId, jobId, source, promptJson, output, verdict, correction, exportedTo, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 10, arrayOf("model_test_samples"), { bindString(0, modelId); bindString(1, compareModelId); bindString(2, jobId); bindString(3, source); bindString(4, promptJson); bindString(5, output); bindString(6, verdict); bindString(7, correction); bindString(8, exportedTo); bindLong(9, createdAt) })

  /**
   * Newest first, with id as the tie-breaker, so samples sharing a createdAt keep a fixed order.
   */
  public fun selectTestSamples(modelId: String): Query<Model_test_samples> =
      query(200, arrayOf("model_test_samples"), "SELECT * FROM model_test_samples WHERE modelId = ? ORDER BY createdAt DESC, id DESC", 1, { bindString(0, modelId) }) { cursor ->
        Model_test_samples(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getString(2), cursor.getString(3), cursor.getString(4)!!, cursor.getString(5)!!, cursor.getString(6)!!, cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getLong(10)!!)
      }
}

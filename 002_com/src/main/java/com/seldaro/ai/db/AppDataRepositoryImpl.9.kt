package com.seldaro.ai.db

import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.FileMetrics
import com.seldaro.ai.parser.ParsedCallEdge
import com.seldaro.ai.parser.ParsedTypeRelation
import com.seldaro.ai.platform.Logger

/**
 * Writes one parsed file and all of its derived rows inside a single transaction, so a failure at
 * any step leaves none of them behind.
 */
internal class AppDataRepositoryImpl(
    private val database: SeldaroDatabase,
) : AppDataRepository {

    // ── Transactional bulk writes ─────────────────────────────────────────────

    override suspend fun insertFileWithMetadata(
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
        typeRelations: List<ParsedTypeRelation>,
        callEdges: List<ParsedCallEdge>,
        metrics: FileMetrics?,
    ): Long {
        // Validate cross-references in the input before opening
        // a transaction. parentSymbolId, parentChunkId, and symbolId are
        // input-list indices in the DTOs (pre-DB insert); they MUST
        // resolve to another element of the same input list. If they
        // don't, the caller has a bug upstream and we want a clean
        // IllegalArgumentException, not a mid-transaction crash.
        val symbolCount = symbols.size
        // These checks only bound-check indices; ordering between parent and child chunks is
        // enforced later, inside the transaction.
        val chunkCount = chunks.size
        chunks.forEachIndexed { idx, chunk ->
            chunk.parentChunkId?.toInt()?.let { parentIndex ->
                require(parentIndex in 0 until chunkCount) {
                    "chunks[$idx].parentChunkId=$parentIndex references unknown chunk index (size=$chunkCount)"
                }
            }
            chunk.symbolId?.toInt()?.let { linkedSymbolIndex ->
                require(linkedSymbolIndex in 0 until symbolCount) {
                    "chunks[$idx].symbolId=$linkedSymbolIndex references unknown symbol index (size=$symbolCount)"
                }
            }
        }
        symbols.forEachIndexed { idx, symbol ->
            symbol.parentSymbolId?.toInt()?.let { parentIndex ->
                require(parentIndex in 0 until symbolCount) {
                    "symbols[$idx].parentSymbolId=$parentIndex references unknown symbol index (size=$symbolCount)"
                }
            }
        }
        typeRelations.forEachIndexed { idx, rel ->
            require(rel.childSymbolIndex in 0 until symbolCount) {
                "typeRelations[$idx].childSymbolIndex=${rel.childSymbolIndex} references unknown symbol index (size=$symbolCount)"
            }
        }
        callEdges.forEachIndexed { idx, edge ->
            require(edge.callerSymbolIndex in 0 until symbolCount) {
                "callEdges[$idx].callerSymbolIndex=${edge.callerSymbolIndex} references unknown symbol index (size=$symbolCount)"
            }
        }

        // The exception is logged with the path and rethrown, so callers still see the original
        // failure after the transaction has unwound.
        return try {
            database.transactionWithResult {
                // 1. File row.
                q.insertFile(
                    directory_id = directoryId,
                    relative_path = relativePath,
                    full_path = fullPath,
                    content = content,
                    language = language,
                    size_bytes = sizeBytes,
                    modified_date = modifiedDate,
                    last_indexed = lastIndexed,
                    content_hash = contentHash,
                )
                // Read straight after the file insert, before any other insert can change the last
                // row id.
                val fileId = lastInsertRowId()

                // 2. Symbols — index-aware parentSymbolId translation.
                val symbolIdMap = mutableMapOf<Int, Long>()
                // Input indices become DB ids here. For example, with symbols [A,
                // B(parentSymbolId=0)], if A gets id 40 the map holds {0→40} and B is stored with
                // parent 40.
                symbols.forEachIndexed { idx, sym ->
                    val parentDbId = sym.parentSymbolId?.let { symbolIdMap[it.toInt()] }
                    q.insertSymbol(
                        file_id = fileId,
                        name = sym.name,
                        kind = sym.kind,
                        line_number = sym.lineNumber?.toLong(),
                        signature = sym.signature,
                        end_line = sym.endLine?.toLong(),
                        parent_symbol_id = parentDbId,
                    )
                    // Recorded right after the insert so that later symbols, chunks, relations and
                    // edges can resolve this index.
                    symbolIdMap[idx] = lastInsertRowId()
                }

                // 3. Chunks — parents before children; FK resolution goes
                //    through an index → DB-id map.
                val chunkIdMap = mutableMapOf<Int, Long>()
                // Unlike symbols, a chunk whose parent comes later in the list throws, which rolls
                // back the whole file.
                chunks.forEachIndexed { idx, chunk ->
                    val parentDbId = chunk.parentChunkId?.toInt()?.let { parentIndex ->
                        chunkIdMap[parentIndex]
                            ?: error("chunks[$idx].parentChunkId=$parentIndex not yet inserted; parent must precede child")
                    }
                    // The range check at the top guarantees the index is valid, and every symbol
                    // is inserted by this point, so this lookup only fails if the map is out of
                    // step with the list.
                    val linkedSymbolDbId = chunk.symbolId?.toInt()?.let { linkedSymbolIndex ->
                        symbolIdMap[linkedSymbolIndex]
                            ?: error("chunks[$idx].symbolId=$linkedSymbolIndex has no inserted symbol")
                    }
                    q.insertChunk(
                        file_id = fileId,
                        symbol_id = linkedSymbolDbId,
                        kind = chunk.kind,
                        name = chunk.name,
                        start_line = chunk.startLine,
                        end_line = chunk.endLine,
                        content = chunk.content,
                        parent_chunk_id = parentDbId,
                    )
                    chunkIdMap[idx] = lastInsertRowId()
                }

                // 4. File-level imports.
                imports.forEach { imp ->
                    q.insertImport(
                        file_id = fileId,
                        imported_name = imp.importedName,
                        imported_path = imp.importedPath,
                        kind = imp.kind,
                    )
                }

                // 5. Symbol type relations.
                typeRelations.forEachIndexed { idx, rel ->
                    val childDbId = symbolIdMap[rel.childSymbolIndex]
                        ?: error("typeRelations[$idx] references unknown symbol index ${rel.childSymbolIndex} after insert")
                    // Only the parent's name is known at this point; parent_symbol_id is stored as
                    // null.
                    q.insertTypeRelation(
                        symbol_id = childDbId,
                        parent_name = rel.parentName,
                        parent_symbol_id = null,
                        relation = rel.kind,
                    )
                }

                // 6. Call edges (caller_symbol_id resolved; callee_symbol_id
                //    left null).
                callEdges.forEachIndexed { idx, edge ->
                    val callerDbId = symbolIdMap[edge.callerSymbolIndex]
                        ?: error("callEdges[$idx] references unknown symbol index ${edge.callerSymbolIndex} after insert")
                    // Only the caller is tied to a row here; the callee is kept by name, with
                    // callee_symbol_id null.
                    q.insertCallEdge(
                        caller_symbol_id = callerDbId,
                        caller_file_id = fileId,
                        callee_name = edge.calleeName,
                        callee_symbol_id = null,
                        line_number = edge.lineNumber,
                    )
                }

                // 7. Metrics (optional).
                if (metrics != null) {
                    q.insertOrReplaceFileMetrics(
                        file_id = fileId,
                        total_lines = metrics.totalLines,
                        code_lines = metrics.codeLines,
                        comment_lines = metrics.commentLines,
                        blank_lines = metrics.blankLines,
                        cyclomatic_complexity = metrics.cyclomaticComplexity,
                        max_function_complexity = metrics.maxFunctionComplexity,
                        function_count = metrics.functionCount,
                        class_count = metrics.classCount,
                        avg_function_length = metrics.avgFunctionLength,
                    )
                }

                // The returned value is the new file's row id, which all the child rows above
                // reference.
                fileId
            }
        } catch (e: Exception) {
            Logger.e("AppDataRepository", "insertFileWithMetadata failed for fullPath=$fullPath", e)
            throw e
        }
    }

}

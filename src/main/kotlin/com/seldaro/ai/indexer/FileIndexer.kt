/*
 * Indexes one directory's source files into the repository and then links them across files. A
 * pass compares each file's SHA-256 with its stored hash, reparses only new or changed files and
 * deletes rows for paths gone from disk, while Pass counts every outcome and reports progress
 * after each file. Full and partial passes both end in finish, which relinks the whole directory,
 * updates its stats and, when asked and an embedder is bound, embeds.
 */
package com.seldaro.ai.indexer

import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.CrossReferenceInsert
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.parser.ParserRegistry
import com.seldaro.ai.platform.FileEntry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.yield
import kotlin.time.Clock

private const val TAG = "FileIndexer"

/** Identifier tokens scanned for cross references. */
private val IDENTIFIER = Regex("""[A-Za-z_][A-Za-z0-9_]*""")

/**
 * Walks an indexed directory, parses each supported file with [ParserRegistry] and writes the file,
 * its symbols, chunks, imports, type relations, call edges and metrics in one
 * [AppDataRepository.insertFileWithMetadata] call. After a pass it links the directory: cross
 * references, file dependencies from imports, and call-edge / type-relation resolution. Chunk
 * embeddings follow through [embeddingIndexer] when one is bound; without it files are indexed for
 * keyword search only.
 */
class FileIndexer(
    val repository: AppDataRepository,
    val fileSystem: FileSystem,
    private val embeddingIndexer: EmbeddingIndexer? = null,
) {

    /** Supported files under [path], skipping [Constants.ignoredDirectories]. */
    suspend fun walkDirectoryFiltered(path: String): List<FileEntry> =
        fileSystem.walkDirectory(path, Constants.ignoredDirectories, Constants.supportedExtensions)

    /**
     * Indexes every supported file under [directory]. Files whose content hash matches the stored
     * row are left as they are; files gone from disk are removed.
     */
    suspend fun indexDirectory(directory: IndexedDirectory, progress: (IndexProgress) -> Unit) {
        // Checked first, so a missing directory throws DirectoryNotFound instead of being walked.
        if (!fileSystem.fileExists(directory.path)) throw IndexerError.DirectoryNotFound(directory.path)
        val entries = walkDirectoryFiltered(directory.path)
        val existing = repository.existingFileHashes(directory.id)
        val onDisk = entries.mapTo(HashSet()) { it.path }
        // Stored paths the walk didn't return; this includes files now under an ignored directory
        // or without a supported extension, since the walk filters those out.
        val removed = existing.keys.filter { it !in onDisk }
        // The total counts files to index plus files to remove, e.g. 10 on disk and 2 gone gives
        // 12.
        val pass = Pass(entries.size + removed.size)
        for (entry in entries) {
            // known comes from key presence, separately from the looked-up hash.
            pass.file(entry.path, progress) { indexEntry(directory, entry, existing[entry.path], known = entry.path in existing) }
        }
        for (path in removed) pass.file(path, progress) { removeFile(path) }
        // Full passes always ask for embedding; finish still skips it when no embedder is bound.
        finish(directory, embed = true)
        // A final snapshot with an empty current file marks the end of the pass.
        progress(pass.snapshot(""))
    }

    /**
     * Re-indexes only [changedPaths] (full paths) of [directory]: a path still on disk is parsed
     * again, a path gone from disk is removed. Embeddings are brought up to date when
     * [forceReembed] is set.
     */
    suspend fun reindexFiles(
        directory: IndexedDirectory,
        changedPaths: Collection<String>,
        forceReembed: Boolean,
        progress: (IndexProgress) -> Unit = {},
    ) {
        // Changed paths must match the walk's full paths exactly; a path the walk filters out is
        // treated as gone and removed.
        val onDisk = walkDirectoryFiltered(directory.path).associateBy { it.path }
        val existing = repository.existingFileHashes(directory.id)
        // The total is the number of paths given, so a path listed twice is processed and counted
        // twice.
        val pass = Pass(changedPaths.size)
        for (path in changedPaths) {
            val entry = onDisk[path]
            pass.file(path, progress) {
                if (entry != null) indexEntry(directory, entry, existing[path], known = path in existing)
                else removeFile(path)
            }
        }
        // Linking always covers the whole directory, even when one file changed.
        finish(directory, embed = forceReembed)
        progress(pass.snapshot(""))
    }

    /** Outcome of one file, as counted in [IndexProgress]. */
    private enum class Kind { NEW, UPDATED, UNCHANGED, REMOVED, ABSENT }

    /** Counts of one pass. */
    private class Pass(val total: Int) {
        /**
         * Counts every file whatever its outcome, so processedFiles reaches total at the end.
         */
        var processed = 0
        var new = 0
        var updated = 0
        var removed = 0
        var unchanged = 0
        var failed = 0
        /**
         * Insertion-ordered, so skipsByReason lists reasons in the order they were first met.
         */
        val skips = LinkedHashMap<SkipReason, Int>()

        /**
         * skippedFiles is the sum over reasons, so it always agrees with skipsByReason.
         */
        fun snapshot(current: String) = IndexProgress(
            totalFiles = total, processedFiles = processed, currentFile = current,
            newFiles = new, updatedFiles = updated, removedFiles = removed, unchangedFiles = unchanged,
            failedFiles = failed, skippedFiles = skips.values.sum(), skipsByReason = skips.toMap(),
        )

        /**
         * Records one file twice: its Kind drives the new, updated, unchanged and removed
         * counters, its FileOutcome drives skipped and failed. Any exception other than
         * cancellation is logged and becomes Failed, so one bad file doesn't stop the pass.
         */
        suspend fun file(path: String, progress: (IndexProgress) -> Unit, work: suspend () -> Pair<Kind, FileOutcome>) {
            val outcome = try {
                val (kind, outcome) = work()
                when (kind) {
                    Kind.NEW -> new++
                    Kind.UPDATED -> updated++
                    Kind.UNCHANGED -> unchanged++
                    Kind.REMOVED -> removed++
                    Kind.ABSENT -> Unit
                }
                outcome
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(TAG, "indexing $path failed: ${e.message}", e)
                FileOutcome.Failed(e.message)
            }
            when (outcome) {
                is FileOutcome.Skipped -> skips[outcome.reason] = (skips[outcome.reason] ?: 0) + 1
                is FileOutcome.Failed -> failed++
                FileOutcome.Indexed -> Unit
            }
            processed++
            progress(snapshot(path))
            // Yields after each file so a long pass gives other coroutines a turn and notices
            // cancellation.
            yield()
        }
    }

    private suspend fun indexEntry(directory: IndexedDirectory, entry: FileEntry, storedHash: String?, known: Boolean): Pair<Kind, FileOutcome> {
        // Size comes from the walk entry, so an oversized file is never read. Like the binary skip
        // below, this returns before removeFile, so a file already indexed keeps its old rows.
        if (entry.sizeBytes > Constants.MAX_FILE_SIZE_BYTES) return Kind.ABSENT to FileOutcome.Skipped(SkipReason.TOO_LARGE)
        // An unreadable file throws, which Pass records as Failed.
        val content = fileSystem.readFile(entry.path) ?: error("unreadable")
        // A NUL character marks the content as binary.
        if ('\u0000' in content) return Kind.ABSENT to FileOutcome.Skipped(SkipReason.BINARY)
        val hash = sha256Hex(content)
        // Unchanged content returns without reparsing; a known file with a new hash has its old
        // rows deleted before the fresh insert.
        if (known && storedHash == hash) return Kind.UNCHANGED to FileOutcome.Indexed
        if (known) removeFile(entry.path)

        val language = Constants.languageForFile(entry.name)
        val parsed = ParserRegistry.parser(language).parse(content)
        // The relative path drops the directory prefix and leading separators and uses forward
        // slashes, e.g. C:\src\a\b.kt under C:\src gives a/b.kt.
        repository.insertFileWithMetadata(
            directoryId = directory.id,
            relativePath = entry.path.removePrefix(directory.path).trimStart('/', '\\').replace('\\', '/'),
            fullPath = entry.path,
            content = content,
            language = language,
            sizeBytes = entry.sizeBytes,
            modifiedDate = entry.lastModified,
            lastIndexed = Clock.System.now().toEpochMilliseconds(),
            contentHash = hash,
            symbols = parsed.symbols.map {
                Symbol(fileId = 0, name = it.name, kind = it.kind, lineNumber = it.lineNumber, signature = it.signature,
                    endLine = it.endLine, parentSymbolId = it.parentIndex?.toLong())
            },
            chunks = parsed.chunks.map {
                CodeChunk(fileId = 0, symbolId = it.symbolIndex?.toLong(), kind = it.kind, name = it.name,
                    startLine = it.startLine, endLine = it.endLine, content = it.content)
            },
            imports = parsed.imports.map { FileImport(fileId = 0, importedName = it.name, kind = it.kind) },
            typeRelations = parsed.typeRelations,
            callEdges = parsed.callEdges,
            metrics = parsed.metrics,
        )
        return (if (known) Kind.UPDATED else Kind.NEW) to FileOutcome.Indexed
    }

    private suspend fun removeFile(path: String): Pair<Kind, FileOutcome> {
        // A path the repository doesn't hold is reported ABSENT, so it isn't counted as removed.
        val file = repository.fetchFileByPath(path) ?: return Kind.ABSENT to FileOutcome.Indexed
        repository.deleteFileWithMetadata(file.id)
        return Kind.REMOVED to FileOutcome.Indexed
    }

    /** Links the directory after a pass, stores its stats, then embeds when asked. */
    private suspend fun finish(directory: IndexedDirectory, embed: Boolean) {
        // Linking runs before the stats update and embedding; a failure here propagates out of the
        // pass, while embedding failures below are only logged.
        linkDirectory(directory.id)
        repository.updateDirectoryStats(
            directory.id, Clock.System.now().toEpochMilliseconds(), repository.countFilesForDirectory(directory.id),
        )
        if (!embed) return
        val embedder = embeddingIndexer ?: return
        try {
            embedder.embedDirectory(directory.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "embedding ${directory.path} failed: ${e.message}", e)
        }
    }

    /**
     * Cross references (identifiers naming a symbol of the directory, outside that symbol's own
     * declaration line), file dependencies (imports naming a file or a symbol of another file),
     * then call-edge and type-relation resolution.
     */
    private suspend fun linkDirectory(directoryId: Long) {
        // Builds the name-to-symbol and base-name-to-file maps once per directory, then replaces
        // each file's cross references and dependencies.
        val files = repository.fetchFilesByDirectoryId(directoryId)
        val symbols = files.flatMap { repository.symbolsForFile(it.id) }
        val byName = symbols.groupBy { it.name }
        // The base name is the file name before its first dot, e.g. src/util/Foo.test.kt gives
        // Foo.
        val fileByBaseName = files.groupBy { it.relativePath.substringAfterLast('/').substringBefore('.') }
        for (file in files) {
            val refs = ArrayList<CrossReferenceInsert>()
            file.content.orEmpty().lineSequence().forEachIndexed { index, line ->
                val lineNumber = index + 1
                for (token in IDENTIFIER.findAll(line)) {
                    val candidates = byName[token.value] ?: continue
                    // A symbol in the same file wins over one elsewhere; otherwise the first match
                    // in fetch order is taken.
                    val target = candidates.firstOrNull { it.fileId == file.id } ?: candidates.first()
                    // Skips the declaration line of a same-file symbol so a definition isn't
                    // counted as a reference to itself.
                    if (target.fileId == file.id && target.lineNumber == lineNumber) continue
                    // The stored snippet is the trimmed line, cut to 200 characters.
                    refs += CrossReferenceInsert(target.id, lineNumber.toLong(), line.trim().take(200))
                }
            }
            repository.replaceCrossReferencesForFile(file.id, refs)

            // Dependencies are deleted and rebuilt on every link; the LinkedHashSet keeps one row
            // per target file.
            repository.deleteFileDependenciesForFile(file.id)
            val targets = LinkedHashSet<Long>()
            for (imp in repository.getImportsForFile(file.id)) {
                // Import names split on . / \ and : and are tried from the last segment backward,
                // e.g. com.x.Foo tries Foo, then x, then com; for each segment a symbol of another
                // file is tried before a file base name.
                val segments = imp.importedName.split('.', '/', '\\', ':').filter { it.isNotBlank() }.asReversed()
                val target = segments.firstNotNullOfOrNull { segment ->
                    byName[segment]?.firstOrNull { it.fileId != file.id }?.fileId
                        ?: fileByBaseName[segment]?.firstOrNull { it.id != file.id }?.id
                }
                if (target != null) targets += target
            }
            targets.forEach { repository.insertFileDependency(file.id, it) }
        }
        // Resolution runs once, after every file's references and dependencies are written.
        repository.resolveCallEdges(directoryId)
        repository.resolveTypeRelations(directoryId)
    }
}

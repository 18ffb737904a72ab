/*
 * Defines the tools an agent model can call, each a nested subclass of the sealed AgentTool that
 * publishes a JSON input schema and turns a JSON argument object into a plain-text reply.
 * toToolDefinition or toLiteRtTool advertise the tool; execute then reads arguments through the
 * stringOrNull and intOrNull helpers, calls a repository, file system, process runner, web service
 * or injected runner function, and formats the outcome as text. Missing arguments and most
 * expected failures come back as text starting with "Error" or a similar phrase rather than as
 * exceptions. Most tools rethrow CancellationException so coroutine cancellation is not turned
 * into a reply. Every tool that writes to disk first checks its path against the indexed
 * directories and is flagged as needing approval.
 */
package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.mcp.PackScope
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.web.ResearchDepth
import com.seldaro.ai.web.WebResearchService
import com.seldaro.ai.web.WebSearchService
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileStructureEntry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.platform.normalizePathSegments
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject


/**
 * Normalizes the segments of [path] via [normalizePathSegments]; returns null
 * when the path is refused.
 */
fun validateReadablePath(path: String): String? = normalizePathSegments(path)

// ---------------------------------------------------------------------------
// Path safety helpers
// ---------------------------------------------------------------------------

/**
 * Rejects absolute paths (unless [allowAbsolute] is set), any `..`, and
 * embedded NUL characters; otherwise returns [path] unchanged.
 */
private fun validateSafePath(path: String, allowAbsolute: Boolean = false): String? {
    if (!allowAbsolute && path.startsWith("/")) return null
    if (path.contains("..")) return null
    if (path.contains('\u0000')) return null
    return path
}

/**
 * Checks [path] against [indexedDirs]. Returns the normalized path when the
 * verdict is allowed and null when it is refused.
 */
fun validateSafePath(path: String, indexedDirs: List<String>): String? {
    // The verdict type has exactly two cases, so this when is exhaustive with no else branch;
    // callers only ever see the normalized path or null, and each writing tool turns null into its
    // "not allowed" error text, so the reason for a refusal is not passed on.
    return when (val verdict = com.seldaro.ai.platform.validateIndexedDirsPath(path, indexedDirs)) {
        is com.seldaro.ai.platform.IndexedDirsVerdict.Allowed -> verdict.normalizedPath
        is com.seldaro.ai.platform.IndexedDirsVerdict.Refused -> null
    }
}

/**
 * Returns a [ScopedToolRegistry] view of this registry for [agent], passing
 * along the optional [audit] sink and [principal]. A null [agent] returns the
 * registry unchanged.
 */
fun ToolRegistry.scopedTo(
    agent: AgentDefinition?,
    audit: ToolAuditSink? = null,
    principal: Principal? = null
): ToolRegistry {
    // A null agent gets the same registry back, so callers can call scopedTo unconditionally; only
    // a non-null agent causes wrapping, and the audit sink and principal are handed to the wrapper
    // exactly as given, nulls included.
    if (agent == null) return this
    return ScopedToolRegistry(this, agent, audit, principal)
}

/**
 * Returns the string content of the primitive stored under [key], or null when
 * the key is missing or its value is not a primitive.
 */
fun JsonObject.stringOrNull(key: String): String? {
    // A missing key returns null at once. A JSON null value is itself a JsonPrimitive whose
    // contentOrNull is null, so an explicit null also gives null, and arrays or objects fail the
    // cast and give null. Numbers and booleans come back as their text, for example 42 gives "42".
    val element = this[key] ?: return null
    return (element as? JsonPrimitive)?.contentOrNull
}

/**
 * Returns the primitive stored under [key] as an [Int], or null when the key is
 * missing, its value is not a primitive, or it is not an integer.
 */
fun JsonObject.intOrNull(key: String): Int? {
    // intOrNull parses the primitive's content, so both 12 and the quoted string "12" give 12,
    // while 12.5, "abc" or a number outside Int range give null. Every tool applies its own
    // default and clamping after this, so null here simply means "use the default".
    val element = this[key] ?: return null
    return (element as? JsonPrimitive)?.intOrNull
}


/**
 * Being sealed, every AgentTool is one of the classes nested below, so a when over tool types can
 * be exhaustive. Each subclass fixes its name, description, schema and execute, and may override
 * requiresApproval or timeoutMs; timeoutMs defaults to 30,000 ms, which is 30 seconds.
 */
sealed class AgentTool {
    /**
     * The identifier the model uses to call the tool; every tool in this file uses a lower-case
     * snake_case name such as read_file.
     */
    abstract val name: String
    /**
     * Prose sent with the schema in toToolDefinition; it is the model's only guide to when to call
     * the tool and what each argument means.
     */
    abstract val description: String

    /** Whether this tool requires user approval before execution. */
    open val requiresApproval: Boolean = false

    /** Timeout in milliseconds for tool execution. */
    open val timeoutMs: Long = 30_000L

    /**
     * Returns a JSON Schema object with type, properties and usually a required list. Each call
     * builds a new object, so toToolDefinition and toLiteRtTool each receive their own copy.
     */
    abstract fun inputSchema(): JsonObject
    /**
     * Gets the model's arguments as a parsed JSON object and returns the text handed back to the
     * model. Being suspend, it may await repositories, processes or network calls.
     */
    abstract suspend fun execute(args: JsonObject): String

    /**
     * Packs name, description and a freshly built schema into the provider-facing ToolDefinition;
     * nothing is cached, so a change to inputSchema shows up on the next call.
     */
    fun toToolDefinition(): ToolDefinition = ToolDefinition(
        name = name,
        description = description,
        inputSchema = inputSchema(),
    )

    /** The tool definition to advertise to the model. */
    fun toLiteRtTool(): LiteRtTool = LiteRtTool(name = name, inputSchema = inputSchema())

    /**
     * Reads a file directly from disk and returns a numbered page of its lines. The path passes
     * only through validateReadablePath, not the indexed-directory check used by the writing
     * tools, so any path that normalization accepts can be read.
     */
    class ReadFile(private val fileSystem: FileSystem) : AgentTool() {
        override val name = "read_file"
        override val description =
            "Read contents of a file from disk. Returns the file text with line numbers. Large files are paginated — use `offset`/`limit` to page through them."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to read") }
                putJsonObject("offset") { put("type", "integer"); put("description", "1-based line number to start reading from. Default: 1") }
                putJsonObject("limit") { put("type", "integer"); put("description", "Maximum number of lines to return. Default: $DEFAULT_LIMIT") }
            }
            putJsonArray("required") { add("path") }
        }

        // Order of steps: require path, normalize it, read the whole file, then cut a window of
        // lines from offset and limit. A null read gives an error naming the normalized path, not
        // the path the model sent.
        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val normalized = validateReadablePath(path)
                ?: return "Error: Path '$path' is not allowed (\u0060..\u0060 traversal rejected)"
            val content = fileSystem.readFile(normalized) ?: return "Error: could not read file at $normalized"
            // lines() splits on \n, \r\n and \r, and an empty file yields a single empty line, so
            // total is at least 1 and the range computed below is never empty.
            val lines = content.lines()
            val total = lines.size
            // A zero or negative limit becomes 1, so at least one line is shown; there is no upper
            // bound beyond the file length.
            val limit = (args.intOrNull("limit") ?: DEFAULT_LIMIT).coerceAtLeast(1)
            // The start is clamped into 1..total rather than rejected. Example: a 5,000-line file
            // with offset 9000 gives start 5000 and shows only the last line.
            val start = (args.intOrNull("offset") ?: 1).coerceIn(1, maxOf(1, total))
            // end is inclusive and never passes the last line. Example: 5,000 lines, offset 1,
            // default limit 2000 gives end 2000, and the header reads "showing 1-2000".
            val end = minOf(start + limit - 1, total)
            val sb = StringBuilder()
            sb.appendLine("File: $normalized ($total lines, showing $start-$end)")
            sb.appendLine("-".repeat(60))
            for (i in start..end) {
                // i is 1-based for display, so the list index is i - 1; numbers are padded to four
                // columns, so files up to 9,999 lines keep the bar aligned.
                sb.appendLine("${i.toString().padStart(4)} | ${lines[i - 1]}")
            }
            // The footer tells the model exactly where to resume. With the 5,000-line example,
            // remaining is 3000 and the hint says offset=2001, which continues directly after the
            // shown page.
            if (end < total) {
                val remaining = total - end
                sb.appendLine("... $remaining more lines — call read_file again with offset=${end + 1}")
            }
            return sb.toString()
        }

        private companion object {
            /**
             * Default page size in lines; the schema text interpolates this constant, so the
             * advertised default always equals the one applied.
             */
            const val DEFAULT_LIMIT = 2000
        }
    }

    /**
     * Renders a directory as a text tree with sizes, optionally recursing three levels and showing
     * dot-files, with a single entry cap for the whole output.
     */
    class ListDirectory(private val fileSystem: FileSystem) : AgentTool() {
        override val name = "list_directory"
        override val description =
            "List files and subdirectories in a directory. Displays a tree view with file sizes. Supports optional hidden-file visibility and recursive traversal (max 3 levels deep). Capped at 200 entries total."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute directory path to list")
                }
                putJsonObject("show_hidden") {
                    put("type", "boolean")
                    put("description", "Include hidden files and directories. Default: false")
                }
                putJsonObject("recursive") {
                    put("type", "boolean")
                    put("description", "List subdirectories recursively up to 3 levels deep. Default: false")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            // Sizes use 1024-based units with integer division, so 1536 bytes shows as "1 KB" and
            // 5,000,000 bytes as "4 MB". A negative size gives an empty string, leaving "()" after
            // the file name.
            fun formatSize(bytes: Long): String = when {
                bytes < 0 -> ""
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                else -> "${bytes / (1024 * 1024)} MB"
            }

            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // A missing or non-boolean value falls back to false for both switches, so by default
            // only the top level is listed and dot-files are hidden.
            val showHidden = (args["show_hidden"] as? JsonPrimitive)?.booleanOrNull ?: false
            val recursive = (args["recursive"] as? JsonPrimitive)?.booleanOrNull ?: false
            // A one-element IntArray is captured by the local function, so every nested listLevel
            // call increments the same counter and the cap of 200 applies to the whole tree, not
            // to each directory.
            val totalEntries = intArrayOf(0) // mutable counter shared across recursive calls
            val cap = 200
            val sb = StringBuilder()

            // Appends one directory level as a tree, descending into subdirectories when recursive.
            suspend fun listLevel(dirPath: String, prefix: String, depth: Int) {
                // depth starts at 1 and recursion below only happens while depth < 3, so levels 1,
                // 2 and 3 are listed; this guard keeps any deeper call from doing work.
                if (depth > 3) return
                // A null listing adds nothing and returns quietly; for the root this leaves the
                // output as just the "path/" header line.
                val entries = fileSystem.listDirectory(dirPath) ?: return
                // Hidden here means a name starting with a dot; with show_hidden false such
                // entries are dropped before sorting and counting.
                val filtered = if (showHidden) entries else entries.filter { !it.name.startsWith(".") }
                // compareByDescending on the Boolean puts directories (true) before files, then
                // names sort alphabetically within each group, giving a stable order between
                // calls.
                val sorted = filtered.sortedWith(compareByDescending<com.seldaro.ai.platform.DirectoryEntry> { it.isDirectory }.thenBy { it.name })
                val itemCount = sorted.size
                for ((idx, entry) in sorted.withIndex()) {
                    // Once 200 entries are counted, this level reports how many of its own entries
                    // remain and stops. Example: cap reached at index 5 of 12 prints "... (7
                    // more)". Enclosing levels then hit the same check at their next entry and add
                    // their own remaining counts.
                    if (totalEntries[0] >= cap) {
                        sb.appendLine("$prefix    ... (${itemCount - idx} more)")
                        return
                    }
                    // isLast chooses the closing connector for the final sibling and decides
                    // whether deeper lines get a vertical bar or blank indent below this entry.
                    val isLast = idx == itemCount - 1
                    val connector = if (isLast) "\u2514\u2500\u2500 " else "\u251C\u2500\u2500 "
                    // The entry is counted before it is printed, so a directory counts toward the
                    // cap even when its children are listed after it.
                    totalEntries[0]++
                    if (entry.isDirectory) {
                        sb.appendLine("$prefix$connector${entry.name}/")
                        if (recursive && depth < 3) {
                            // Children of a non-last entry keep a vertical bar in their prefix
                            // because more siblings follow; children of the last entry get four
                            // spaces, so the tree lines end where the branch ends.
                            val newPrefix = prefix + if (isLast) "    " else "\u2502   "
                            listLevel(entry.path, newPrefix, depth + 1)
                        }
                    } else {
                        val size = formatSize(entry.sizeBytes)
                        sb.appendLine("$prefix$connector${entry.name} ($size)")
                    }
                }
            }

            // The header is written before any listing, so every successful reply starts with the
            // requested path followed by a slash.
            sb.appendLine("$path/")
            try {
                listLevel(path, prefix = "", depth = 1)
                // The note uses >=, so a tree with exactly 200 entries also reports being capped
                // even though nothing was cut off.
                if (totalEntries[0] >= cap) sb.appendLine("\n(output capped at $cap entries)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Exceptions from the file system are turned into an error string; partial output
                // already in the builder is dropped.
                return "Error listing directory: ${e.message}"
            }
            return sb.toString()
        }
    }


    /**
     * Full-text search over indexed files with offset and limit paging; the search scope is a
     * named project or, when no name is given, whatever defaultDirectoryId supplies.
     */
    class SearchCode(
        private val repository: AppDataRepository,
        private val defaultDirectoryId: suspend () -> Long? = { null }
    ) : AgentTool() {
        override val name        = "search_code"
        override val description = "Search code across all indexed files. Returns relevant " +
            "file paths matching the query. Supports pagination via 'limit' (default 50, max 500) " +
            "and 'offset' (default 0); when more matches exist, the output ends with a hint " +
            "showing the next offset to use."
        override val requiresApproval = false

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string"); put("description", "Text to search for")
                }
                putJsonObject("language") {
                    put("type", "string"); put("description", "Filter by language (kotlin, swift, python, etc.)")
                }
                putJsonObject("directory") {
                    put("type", "string")
                    put("description", "Restrict to a project by name. Omit to use the active workspace project.")
                }
                putJsonObject("limit") {
                    put("type", "integer")
                    put("description", "Maximum number of results to return. Default: $DEFAULT_LIMIT, max: $MAX_LIMIT.")
                }
                putJsonObject("offset") {
                    put("type", "integer")
                    put("description", "Zero-based offset into the result set for pagination. Default: 0.")
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: JsonObject): String {
            val query    = args.stringOrNull("query") ?: return "Error: 'query' required"
            val language = args.stringOrNull("language")
            // Limit is clamped into 1..500, so 1000 becomes 500 and 0 becomes 1; a negative offset
            // becomes 0. No upper bound is placed on offset.
            val limit    = (args.intOrNull("limit") ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)
            val offset   = (args.intOrNull("offset") ?: 0).coerceAtLeast(0)
            return try {
                // Fetch one more than the requested page needs, so we can tell whether
                // more matches exist after it.
                val probeLimit = (limit + offset + 1).toLong()
                // Resolution: a missing or blank argument uses the default supplier; otherwise the
                // first directory whose name matches case-insensitively, or whose path without
                // trailing slashes ends in "/" plus the argument, is chosen. Example: "app"
                // matches a path "/work/app/". An unmatched name is passed on as a null id.
                val directoryId = args.stringOrNull("directory").let { dirArg ->
                    when {
                        dirArg.isNullOrBlank() -> defaultDirectoryId()
                        else -> repository.fetchAllDirectories()
                            .firstOrNull {
                                it.name.equals(dirArg, ignoreCase = true) ||
                                    it.path.trimEnd('/').endsWith("/$dirArg")
                            }
                            ?.id
                    }
                }
                // The repository is asked for probeLimit rows. Example: limit 50 and offset 100
                // request up to 151 rows, the page is rows 101-150, and row 151 only signals that
                // more exist.
                val all = repository.searchText(query, directoryId, language, probeLimit)
                // An empty overall result is reported separately from an offset that runs past the
                // matches, so the model can tell "no hits" from "paged too far".
                if (all.isEmpty()) return "No results found for: $query"
                val page = all.drop(offset).take(limit)
                // The page is empty only when offset is at or beyond the number of rows returned.
                // Example: 30 matches and offset 100 gives this message with "30 match(es) before
                // it".
                if (page.isEmpty()) {
                    return "No results for \"$query\" at offset $offset (try a smaller offset; ${all.size} match(es) before it)."
                }
                buildString {
                    appendLine("Found ${page.size} result(s) for \"$query\" (offset $offset):")
                    appendLine()
                    // Each row prints only fullPath; rows appear in repository order, and this
                    // code does not remove duplicates.
                    page.forEach { appendLine("  ${it.fullPath}") }
                    // hasMore is true only when the extra probe row came back. With limit 50 and
                    // offset 100, that needs at least 151 rows, and the hint then names offset
                    // 150.
                    val hasMore = all.size > offset + limit
                    if (hasMore) {
                        val nextOffset = offset + limit
                        appendLine()
                        appendLine("Showing $limit of more matches. Pass `offset: $nextOffset` for more.")
                    }
                }
            } catch (e: CancellationException) { throw e }
              catch (e: Exception) { "Error searching code: ${e.message}" }
        }

        private companion object {
            /**
             * Default page size; like MAX_LIMIT it is interpolated into the schema description,
             * keeping the advertised and applied values the same.
             */
            const val DEFAULT_LIMIT = 50
            const val MAX_LIMIT = 500
        }
    }


    /**
     * Looks up symbols by name with an optional kind filter and lists each match with its
     * signature and location.
     */
    class SearchSymbols(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        override val name = "search_symbols"
        override val description = "Search for code symbols (classes, functions, etc.) by name. Returns symbol details with file location and signature."
        /**
         * The setter is private and this class never assigns it, so the value stays false.
         */
        override var requiresApproval = false
            private set

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Symbol name to search for")
                }
                putJsonObject("kind") {
                    put("type", "string")
                    put("description", "Filter by kind: class, fun, struct, interface, enum, etc.")
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: JsonObject): String {
            val query = args.stringOrNull("query") ?: return "Error: 'query' required"
            val kind = args.stringOrNull("kind")
            return try {
                // The cap of 50 results is fixed and not exposed in the schema; a null kind passes
                // no filter.
                val results = repository.searchSymbols(query, kind, limit = 50)
                if (results.isEmpty()) return "No symbols found for: $query"
                buildString {
                    appendLine("Found ${results.size} symbol(s) for \"$query\":")
                    appendLine()
                    results.forEach { r ->
                        val sig = r.signature?.let { " — $it" } ?: ""
                        // Signature and line number are optional; a missing one is left out rather
                        // than printed as "null", so a symbol without a line shows just its path.
                        val loc = r.lineNumber?.let { ":$it" } ?: ""
                        appendLine("  [${r.kind}] ${r.name}$sig")
                        appendLine("    ${r.fullPath}$loc")
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { "Error searching symbols: ${e.message}" }
        }
    }

    /**
     * Returns a line range of a file, preferring the indexed copy and falling back to the disk
     * copy when the file is not indexed.
     */
    class GetFile(
        private val repository: AppDataRepository,
        private val fileSystem: FileSystem,
    ) : AgentTool() {
        override val name = "get_file"
        override val description = "Get file content with line numbers. Supports line range to save tokens — specify startLine/endLine to get only what you need."
        override var requiresApproval = false
            private set

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Full or partial file path")
                }
                putJsonObject("startLine") {
                    put("type", "integer")
                    put("description", "Start line (1-indexed). Omit for full file.")
                }
                putJsonObject("endLine") {
                    put("type", "integer")
                    put("description", "End line (inclusive). Omit for full file.")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val startLine = args.intOrNull("startLine")
            val endLine = args.intOrNull("endLine")

            // Any exception from the index lookup is treated as "not indexed", so a repository
            // failure silently falls through to the disk read instead of surfacing.
            val indexed = try {
                repository.fetchFileByPath(path)
            } catch (_: Exception) { null }

            // Prefer the indexed content, fall back to reading the file from disk
            val content = indexed?.content ?: fileSystem.readFile(path) ?: return "Error: file not found: $path"
            // The range below is computed over these lines; the same splitting rules as read_file
            // apply, so an empty file yields one empty line.
            val allLines = content.lines()
            // from is a 0-based start index clamped into 0..size. Example: a 100-line file with
            // startLine 10 gives from 9; startLine 0 or negative gives from 0; startLine 500 gives
            // from 100.
            val from = ((startLine ?: 1).coerceAtLeast(1) - 1).coerceAtMost(allLines.size)
            // to is an exclusive end bounded by size and never below from. Example: endLine 20
            // gives to 20; endLine 5 with startLine 10 gives to 9, an empty slice.
            val to = (endLine ?: allLines.size).coerceAtMost(allLines.size).coerceAtLeast(from)
            // subList is half-open, so from 9 and to 20 returns the 11 lines numbered 10 to 20 in
            // the file.
            val slice = allLines.subList(from, to)

            return buildString {
                appendLine("File: $path (lines ${from + 1}-$to of ${allLines.size})")
                appendLine("-".repeat(60))
                slice.forEachIndexed { i, line ->
                    val lineNum = from + i + 1
                    // Each line number is from + i + 1, so numbering matches the file rather than
                    // the slice.
                    appendLine(lineNum.toString().padStart(4) + " | " + line)
                }
            }
        }
    }


    // ── get_chunk ─────────────────────────────────────
    class GetChunk(
        private val repository: AppDataRepository
    ) : AgentTool() {
        /**
         * Returns the stored source of every chunk indexed under a symbol name, optionally
         * narrowed to one file.
         */
        override val name = "get_chunk"
        override val description = "Get just a function or class body by symbol name. " +
                "Returns only the relevant code block."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name (function, class, etc.)")
                }
                putJsonObject("file") {
                    put("type", "string")
                    put("description", "Optional file path to disambiguate")
                }
            }
            putJsonArray("required") { add("symbol") }
        }

        override suspend fun execute(args: JsonObject): String {
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            val file = args.stringOrNull("file")
            return try {
                // With a file argument both symbol and file narrow the match; without it, every
                // chunk with that name is returned, possibly from several files.
                val chunks = if (file != null) {
                    repository.getChunkBySymbolNameAndFile(symbol, file)
                } else {
                    repository.getChunkBySymbolName(symbol)
                }
                if (chunks.isEmpty()) {
                    return "No chunk found for symbol: $symbol"
                }
                buildString {
                    chunks.forEach { chunk: CodeChunk ->
                        val kind = chunk.kind
                        // A chunk without its own name is labelled with the requested symbol, so
                        // every block still has a heading.
                        val name = chunk.name ?: symbol
                        // Each block shows kind, name and the chunk's start and end lines,
                        // followed by a dashed rule and the raw chunk content.
                        appendLine("[$kind] $name  (lines ${chunk.startLine}-${chunk.endLine})")
                        appendLine("-".repeat(60))
                        appendLine(chunk.content)
                        appendLine()
                    }
                }
            } catch (e: CancellationException) {
                throw e // Structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                "Error getting chunk: ${e.message}"
            }
        }
    }

    // ── get_file_structure ────────────────────────────
    class GetFileStructure(
        private val repository: AppDataRepository
    ) : AgentTool() {
        /**
         * Lists a file's indexed outline entries (kind, name, signature, line) without any bodies.
         */
        override val name = "get_file_structure"
        override val description = "Get the symbol outline of a file — lists all classes, functions, " +
                "properties with line numbers but NO code bodies."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Full or partial file path")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            return try {
                // The repository receives the path exactly as given; an empty result covers both
                // an unknown file and a file with no recorded structure.
                val entries = repository.getFileStructure(path)
                if (entries.isEmpty()) {
                    return "No structure found for file: $path"
                }
                buildString {
                    appendLine("File structure: $path")
                    appendLine()
                    entries.forEach { entry: FileStructureEntry ->
                        val line = entry.lineNumber?.let { ":$it" } ?: ""
                        val sig = entry.signature?.let { " — $it" } ?: ""
                        val kind = entry.kind
                        val name = entry.name
                        // The line suffix goes at the end after two spaces, for example "  [fun]
                        // load — fun load()  :42"; a missing line leaves trailing spaces only.
                        appendLine("  [$kind] $name$sig  $line")
                    }
                }
            } catch (e: CancellationException) {
                throw e // Structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                "Error getting file structure: ${e.message}"
            }
        }
    }


    // ── get_context ───────────────────────────────────
    class GetContext(
        private val repository: AppDataRepository,
        private val fileSystem: FileSystem
    ) : AgentTool() {
        /**
         * Builds context for a symbol: its first indexed definition, then the imports of the
         * defining file and the files that import it; with no definition chunk it falls back to a
         * list of symbol matches.
         */
        override val name = "get_context"
        override val description = "Get full context for a symbol: its definition, the file it's in, " +
                "its imports, and files that reference it."
        override val requiresApproval = false

        // Schema: a required symbol name plus an optional file path.
        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name to get context for")
                }
                putJsonObject("file") {
                    put("type", "string")
                    put("description", "Optional file path to disambiguate")
                }
            }
            putJsonArray("required") { add("symbol") }
        }


        override suspend fun execute(args: JsonObject): String {
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            val file = args.stringOrNull("file")

            return try {
                val sb = StringBuilder()
                sb.appendLine("Context for symbol: $symbol")
                sb.appendLine()

                // The same lookup as get_chunk: the optional file argument narrows the match to
                // one file.
                val chunks = if (file != null) {
                    repository.getChunkBySymbolNameAndFile(symbol, file)
                } else {
                    repository.getChunkBySymbolName(symbol)
                }

                if (chunks.isNotEmpty()) {
                    // Only the first chunk is used even when several match, so with duplicates the
                    // reported definition depends on repository order.
                    val chunk = chunks.first()
                    sb.appendLine("Definition (lines ${chunk.startLine}-${chunk.endLine}):")
                    sb.appendLine("-".repeat(40))
                    sb.appendLine(chunk.content)
                    sb.appendLine()

                    val fileRec = repository.fetchFileByPath(chunk.fileId.toString())
                    // Resolve the defining file through symbol search
                    val symbols = repository.searchSymbols(symbol, limit = 5)
                    val fileId = symbols.map { it.fullPath }
                        .firstOrNull { p -> repository.fetchFileByPath(p)?.id == chunk.fileId }

                    // Despite its name, fileId holds the matching path string; the record is
                    // fetched again here to get its id and relativePath.
                    if (fileId != null) {
                        val f = repository.fetchFileByPath(fileId)
                        if (f != null) {
                            // Imports are looked up by the record's numeric id and printed by
                            // importedName only.
                            val imports = repository.getImportsForFile(f.id)
                            if (imports.isNotEmpty()) {
                                sb.appendLine("Imports in ${f.relativePath}:")
                                imports.forEach { imp -> sb.appendLine("  ${imp.importedName}") }
                                sb.appendLine()
                            }

                            // Who imports this file
                            val importedBy = repository.getImportedBy(f.relativePath, f.relativePath)
                            // getImportedBy receives relativePath for both parameters, and each
                            // returned entry is printed as its own line under "Referenced by:".
                            if (importedBy.isNotEmpty()) {
                                sb.appendLine("Referenced by:")
                                importedBy.forEach { sb.appendLine("  $it") }
                            }
                        }
                    }
                } else {
                    // Without a definition chunk the reply still starts with the header, then
                    // falls back to up to ten symbol matches, printing "?" where a match has no
                    // line number.
                    sb.appendLine("No definition found in index.")
                    // Fallback to symbol search
                    val results = repository.searchSymbols(symbol, limit = 10)
                    if (results.isNotEmpty()) {
                        sb.appendLine("Symbol matches:")
                        results.forEach { r ->
                            sb.appendLine("  [${r.kind}] ${r.name} at ${r.fullPath}:${r.lineNumber ?: "?"}")
                        }
                    }
                }
                sb.toString()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error getting context: ${e.message}"
            }
        }
    }

    /**
     * Symbol-aware context bundle. Combines definition + ranked callers +
     * distinct callees + tests touching the symbol into one stable prose block.
     */
    class GetSymbolContext(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        /**
         * Renders the repository's combined symbol context as Markdown with four sections in fixed
         * order: Definition, Called from, Calls, Tested by. Each section always appears, with an
         * italic placeholder when empty, so output keeps the same shape.
         */
        override val name = "get_symbol_context"
        override val description = "Symbol-aware context bundle: definition chunk + ranked callers + distinct callees + test files that touch the symbol, in stable order. One call replaces a search_code + find_references + get_call_graph round-trip."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name (function, class, etc.)")
                }
            }
            putJsonArray("required") { add("symbol") }
        }

        override suspend fun execute(args: JsonObject): String {
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            return try {
                // A null context means the symbol is not indexed at all; a context whose
                // definition chunk is null still renders, with the placeholder in the Definition
                // section.
                val ctx = repository.getSymbolContext(symbol)
                    ?: return "Error getting symbol context: no symbol '$symbol' in the index"
                buildString {
                    appendLine("# Symbol context: `$symbol`")
                    appendLine()

                    val def = ctx.definitionChunk
                    if (def != null) {
                        appendLine("## Definition")
                        val loc = ctx.definitionFilePath
                        val pathSuffix = if (loc != null) " — $loc" else ""
                        appendLine("lines ${def.startLine}-${def.endLine}$pathSuffix")
                        appendLine()
                        appendLine("```")
                        appendLine(def.content)
                        appendLine("```")
                        appendLine()
                    } else {
                        appendLine("## Definition")
                        appendLine("_No indexed definition chunk found for `$symbol`._")
                        appendLine()
                    }

                    appendLine("## Called from:")
                    if (ctx.callers.isEmpty()) {
                        appendLine("_(no callers found)_")
                    } else {
                        // Each caller line may carry a snippet: blank context is skipped,
                        // otherwise it is trimmed and cut to 120 characters inside backticks.
                        ctx.callers.forEach { ref ->
                            val snippet = ref.context?.takeIf { it.isNotBlank() }
                                ?.let { " — `${it.trim().take(120)}`" } ?: ""
                            appendLine("- ${ref.relativePath}:${ref.lineNumber}$snippet")
                        }
                    }
                    appendLine()

                    appendLine("## Calls:")
                    if (ctx.callees.isEmpty()) {
                        appendLine("_(no callees found)_")
                    } else {
                        // Callees print kind and name only, with no location.
                        ctx.callees.forEach { c ->
                            appendLine("- ${c.kind} `${c.name}`")
                        }
                    }
                    appendLine()

                    appendLine("## Tested by:")
                    if (ctx.tests.isEmpty()) {
                        appendLine("_(no tests reference this symbol)_")
                    } else {
                        // Tests are listed by relative path only.
                        ctx.tests.forEach { t ->
                            appendLine("- ${t.relativePath}")
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error getting symbol context: ${e.message}"
            }
        }
    }

    // Lists the imports of a file, or the files that import it.
    class GetImports(private val repository: AppDataRepository) : AgentTool() {
        /**
         * Answers dependency questions in one of two directions: what a file imports, or which
         * files import it.
         */
        override val name = "get_imports"
        override val description =
            "Get imports for a file, or find which files import a given file. " +
            "Useful for understanding dependencies."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("file") { put("type", "string"); put("description", "File path to get imports for") }
                putJsonObject("direction") { put("type", "string"); put("description", "'imports' (what this file imports) or 'imported_by' (what imports this file). Default: imports") }
            }
            putJsonArray("required") { add("file") }
        }

        override suspend fun execute(args: JsonObject): String {
            val filePath = args.stringOrNull("file") ?: return "Error: 'file' required"
            // Any direction other than exactly "imported_by" falls to imports mode, including a
            // misspelled or differently cased value.
            val direction = args.stringOrNull("direction") ?: "imports"

            return try {
                if (direction == "imported_by") {
                    // The imported-by mode does not need an index record for the file; the path is
                    // passed as both arguments and a list of strings comes back.
                    val importers = repository.getImportedBy(filePath, filePath)
                    if (importers.isEmpty()) return "No files import: $filePath"
                    buildString {
                        appendLine("Files that import $filePath:")
                        appendLine()
                        importers.forEach { appendLine("  $it") }
                    }
                } else {
                    // The imports mode needs the file's index record for its id, so an unindexed
                    // path returns "File not found in index" rather than an empty list.
                    val file = repository.fetchFileByPath(filePath)
                        ?: return "File not found in index: $filePath"
                    val imports = repository.getImportsForFile(file.id)
                    if (imports.isEmpty()) return "No imports found in: $filePath"
                    buildString {
                        appendLine("Imports in $filePath:")
                        appendLine()
                        imports.forEach { imp ->
                            val kindStr = imp.kind?.let { " ($it)" } ?: ""
                            appendLine("  ${imp.importedName}$kindStr")
                        }
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { "Error getting imports: ${e.message}" }
        }
    }


    /**
     * Lists indexed project files. [directoryId] defaults to the active workspace if the model
     * doesn't pass a `directory` arg.
     *
     * The model can override via `directory` arg, e.g. `{"directory": "NewRNApp"}` to list a
     * specific sibling.
     */
    class ListFiles(
        private val repository: AppDataRepository,
        private val defaultDirectoryId: suspend () -> Long? = { null }
    ) : AgentTool() {
        // Lists indexed files with language and size, scoped by default to the active workspace
        // project.
        override val name = "list_files"
        override val description = "List indexed files with metadata. Filter by directory, glob pattern, or language."
        override val requiresApproval = false  // read-only + workspace-scoped

        // The schema has no required list, so a call with no arguments is valid and lists files in
        // the default scope.
        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("pattern") { put("type", "string"); put("description", "Glob pattern (e.g., '*.kt', 'src/**/*.swift')") }
                putJsonObject("language") { put("type", "string"); put("description", "Filter by language") }
                putJsonObject("directory") { put("type", "string"); put("description", "Restrict to a project by name. Omit to use the active workspace project.") }
            }
        }

        override suspend fun execute(args: JsonObject): String {
            val pattern = args.stringOrNull("pattern")
            val language = args.stringOrNull("language")
            return try {
                // Workspace scoping by default — `directory` arg is an explicit override the
                // model uses when it intentionally wants to peek at a sibling project.
                val dirArg = args.stringOrNull("directory")
                // Same resolution as search_code but with the branches reversed: a non-blank
                // directory name is matched by name or trailing path segment, otherwise the
                // default supplier decides; an unmatched name gives a null id.
                val directoryId = when {
                    !dirArg.isNullOrBlank() -> repository.fetchAllDirectories()
                        .firstOrNull { it.name.equals(dirArg, ignoreCase = true) || it.path.trimEnd('/').endsWith("/$dirArg") }
                        ?.id
                    else -> defaultDirectoryId()
                }
                // The result count is fixed at 100 and is not exposed in the schema, so larger
                // projects show only the first 100 rows the repository returns.
                val results = repository.listFiles(directoryId, pattern, language, limit = 100)
                if (results.isEmpty()) "No indexed files found."
                else buildString {
                    // The header line embeds "\n", so appendLine produces a blank line between the
                    // count and the first file.
                    appendLine("Indexed files (${results.size}):\n")
                    results.forEach { f ->
                        val lang = f.language?.let { " [$it]" } ?: ""
                        // Size is shown only when the index recorded it, in raw bytes, with no
                        // unit conversion.
                        val size = f.sizeBytes?.let { " ($it bytes)" } ?: ""
                        appendLine("  ${f.fullPath}$lang$size")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error listing files: ${e.message}"
            }
        }
    }

    class GetProjectOverview(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        /**
         * Summarises every indexed directory: totals, per-language file counts and last-indexed
         * time.
         */
        override val name = "get_project_overview"
        override val description = "Get a summary of all indexed directories with file counts per language, total symbols, and indexing status."
        override val requiresApproval = false

        /**
         * The schema declares an empty properties object, so the tool takes no arguments and
         * execute ignores args.
         */
        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {}
        }

        override suspend fun execute(args: JsonObject): String {
            return try {
                // A null overview is reported as nothing indexed; an overview with zero
                // directories still renders with "Directories: 0".
                val overview = repository.getProjectOverview()
                    ?: return "Error getting project overview: nothing indexed"
                buildString {
                    appendLine("Project Overview")
                    appendLine("================")
                    appendLine("Total files: ${overview.totalFiles}")
                    appendLine("Total symbols: ${overview.totalSymbols}")
                    appendLine("Directories: ${overview.directories.size}")
                    appendLine()
                    for (dir in overview.directories) {
                        appendLine("  ${dir.name} (${dir.path})")
                        appendLine("    Files: ${dir.fileCount}, Symbols: ${dir.symbolCount}")
                        if (dir.languageCounts.isNotEmpty()) {
                            // Language counts are joined in the map's iteration order, for example
                            // "kotlin: 12, swift: 3".
                            val langs = dir.languageCounts.entries.joinToString(", ") { "${it.key}: ${it.value}" }
                            appendLine("    Languages: $langs")
                        }
                        // The last-indexed line appears only when the directory has a value for
                        // it.
                        dir.lastIndexed?.let { appendLine("    Last indexed: $it") }
                        appendLine()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error getting project overview: ${e.message}"
            }
        }
    }

    /**
     * Writes a whole file, or hands the change to the staging interceptor when one is present and
     * staging is on.
     */
    class WriteFile(
        private val fileSystem: com.seldaro.ai.platform.FileSystem,
        private val indexedDirs: suspend () -> List<String>,
        private val stagingInterceptor: com.seldaro.ai.agent.EditStagingInterceptor? = null,
    ) : AgentTool() {
        override val name = "write_file"
        override val description = "Create or overwrite a file with the given content. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to write (must be inside an indexed project root)") }
                putJsonObject("content") { put("type", "string"); put("description", "Content to write to the file") }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // The indexed directory list is read from the supplier on every call, so a newly
            // indexed root takes effect without rebuilding the tool.
            val allowedDirs = indexedDirs()
            // The path is checked before content is read, so a bad path is reported even when
            // content is also missing.
            val safePath = validateSafePath(path, allowedDirs)
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val content = args.stringOrNull("content") ?: return "Error: 'content' required"
            val interceptor = stagingInterceptor
            // Staging applies only when an interceptor was supplied and reports staging as
            // enabled; otherwise the write goes straight to disk.
            if (interceptor != null && interceptor.isStagingEnabled()) {
                // A file that can't be read counts as having no original content
                val original = interceptor.readStaged(safePath) ?: try { fileSystem.readFile(safePath) } catch (e: Exception) { null }
                // rationale is read here although the schema does not advertise it; when absent,
                // null is passed to the interceptor.
                val rationale = args.stringOrNull("rationale")
                // In staging mode the reply is whatever text the interceptor returns, and nothing
                // is written to disk by this tool.
                return interceptor.stage(safePath, original, content, rationale)
            }
            return try {
                // The success message counts content.length, which is UTF-16 code units rather
                // than bytes or lines.
                fileSystem.writeFile(safePath, content)
                "Written ${content.length} characters to $safePath"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error writing file: ${e.message}"
            }
        }
    }


    /**
     * Edit a file by replacing old_text with new_text.
     *
     * When a [stagingInterceptor] is supplied and staging is enabled, the
     * edit is stored as a staged change rather than written to disk immediately.
     */
    class EditFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
        private val stagingInterceptor: EditStagingInterceptor? = null,
    ) : AgentTool() {

        /**
         * Replaces text in a file inside an indexed root, writing directly or staging the change
         * through the interceptor.
         */
        override val name = "edit_file"
        override val description = "Edit a file by replacing old_text with new_text. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute file path to edit (must be inside an indexed project root)")
                }
                putJsonObject("old_text") {
                    put("type", "string")
                    put("description", "Exact text to find and replace")
                }
                putJsonObject("new_text") {
                    put("type", "string")
                    put("description", "Replacement text")
                }
            }
            putJsonArray("required") {
                add("path")
                add("old_text")
                add("new_text")
            }
        }

        override suspend fun execute(args: JsonObject): String {
            val rawPath = args.stringOrNull("path") ?: return "Error: 'path' required"
            // The path is validated against the indexed roots before old_text and new_text are
            // checked.
            val path = validateSafePath(rawPath, indexedDirs())
                ?: return "Error: Path '$rawPath' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val oldText = args.stringOrNull("old_text") ?: return "Error: 'old_text' required"
            val newText = args.stringOrNull("new_text") ?: return "Error: 'new_text' required"
            return try {
                // A null interceptor makes this false, so staging needs both an interceptor and
                // isStagingEnabled returning true.
                val staging = stagingInterceptor?.isStagingEnabled() == true
                // Prefer the staged content, falling back to the file on disk.
                val realContent = if (staging) {
                    // The staged copy is read first, so consecutive staged edits apply on top of
                    // each other instead of each starting from the disk file. The !! relies on
                    // staging being true only when the interceptor is non-null.
                    stagingInterceptor!!.readStaged(path) ?: fileSystem.readFile(path)
                } else {
                    fileSystem.readFile(path)
                } ?: return "Error: could not read file at $path"

                // old_text must appear exactly, with whitespace and case, in the current content;
                // otherwise nothing is changed or staged.
                if (!realContent.contains(oldText)) {
                    return "Error: old_text not found in file"
                }
                // String.replace replaces every occurrence, so old_text found three times is
                // replaced three times; the success message still reports the lengths of one
                // old/new pair.
                val newContent = realContent.replace(oldText, newText)

                if (staging) {
                    // Extract optional rationale from args
                    val rationale = args.stringOrNull("rationale")
                    // originalContent is the content just read, which under staging may already be
                    // an earlier staged version rather than the disk file.
                    stagingInterceptor!!.stage(
                        filePath = path,
                        originalContent = realContent,
                        newContent = newContent,
                        rationale = rationale,
                    )
                } else {
                    // Without staging the whole file is rewritten with the new content in one
                    // writeFile call.
                    fileSystem.writeFile(path, newContent)
                    "Edited $path: replaced ${oldText.length} chars with ${newText.length} chars"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error editing file: ${e.message}"
            }
        }
    }


    /**
     * RunCommand runs a shell command (`bash -c <command>`) via the platform [ProcessRunner].
     * It always requires user approval.
     *
     * Output (stdout and stderr, separately) is capped at [MAX_STREAM_CHARS] so a runaway build
     * log cannot flood the conversation.
     */
    public class RunCommand(
        private val processRunner: ProcessRunner,
    ) : AgentTool() {
        /**
         * Runs a command line through bash and returns capped stdout, stderr and the exit code.
         */
        override val name = "run_command"
        override val description =
            "Run a terminal command. Requires user approval. Returns stdout and stderr. " +
                "Allowed up to 30 minutes for long-running builds (e.g. `./gradlew build`, `./gradlew test`)."
        override val requiresApproval = true

        // 30 minutes, so long-running builds can finish.
        override val timeoutMs: Long = 30 * 60_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("command") { put("type", "string"); put("description", "Shell command to execute") }
                putJsonObject("working_directory") { put("type", "string"); put("description", "Working directory for the command") }
            }
            putJsonArray("required") { add("command") }
        }

        override suspend fun execute(args: JsonObject): String {
            val command = args.stringOrNull("command") ?: return "Error: 'command' required"
            val workingDir = args.stringOrNull("working_directory")
            return try {
                // The platform check comes before anything is launched, so unsupported platforms
                // get a fixed error instead of an exception.
                if (!processRunner.isSupported) {
                    return "Error: command execution is not supported on this platform"
                }
                // The whole command string goes to bash -c as one argument, so pipes, redirects
                // and && are interpreted by the shell; a null working_directory is passed on as
                // null.
                val result = processRunner.execute(listOf("bash", "-c", command), workingDir)
                buildString {
                    // Empty streams are omitted; stderr, when present, follows a "[stderr]" marker
                    // line.
                    if (result.stdout.isNotEmpty()) {
                        append(capOutput(result.stdout))
                    }
                    if (result.stderr.isNotEmpty()) {
                        appendLine("\n[stderr]")
                        append(capOutput(result.stderr))
                    }
                    // The exit code is always appended, even when both streams were empty, so a
                    // silent failure still shows a non-zero code.
                    appendLine("\n[exit code: ${result.exitCode}]")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error running command: ${e.message}"
            }
        }

        /**
         * Each stream is capped on its own, so a reply can carry up to twice the cap. Example:
         * 150,000 characters of stdout keeps the first 100,000 followed by the truncation note.
         */
        private fun capOutput(text: String): String {
            if (text.length <= MAX_STREAM_CHARS) return text
            return text.take(MAX_STREAM_CHARS) + "\n... [truncated at ${MAX_STREAM_CHARS} characters]"
        }

        private companion object {
            /**
             * Hard cap on how many characters of a stdout/stderr stream a single shell command's
             * result may surface to the model (a long build/test log can run to megabytes and would
             * blow the context window). Anything past this point is dropped before it is returned.
             */
            const val MAX_STREAM_CHARS = 100_000
        }
    }

    /**
     * SearchInFile searches a single file for a substring and returns up to 50 matching lines
     * with line numbers. Read-only (no approval); `..` traversal in the path is rejected.
     */
    public class SearchInFile(
        private val fileSystem: FileSystem,
    ) : AgentTool() {
        /**
         * Finds lines in a single file that contain a pattern and returns up to 50 of them with
         * line numbers.
         */
        override val name = "search_in_file"
        override val description = "Search for a pattern (substring or simple glob) within a specific file. Returns matching lines with line numbers."
        override val requiresApproval = false
        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Path to the file to search") }
                putJsonObject("pattern") { put("type", "string"); put("description", "Substring (or simple glob with * wildcards) to search for") }
                putJsonObject("case_sensitive") { put("type", "boolean"); put("description", "Whether the search is case-sensitive. Default: false") }
            }
            putJsonArray("required") { add("path"); add("pattern") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // Reading uses the same normalization as read_file, not the indexed-directory check.
            val safePath = validateReadablePath(path)
                ?: return "Error: Path '$path' is not allowed (`..` traversal rejected)"
            val pattern = args.stringOrNull("pattern") ?: return "Error: 'pattern' required"
            // Missing or non-boolean case_sensitive means case-insensitive matching.
            val caseSensitive = (args["case_sensitive"] as? JsonPrimitive)?.booleanOrNull ?: false

            val content = fileSystem.readFile(safePath) ?: return "Error: could not read file at $safePath"
            // Case-insensitive search compares lowercased text.
            val needle = if (caseSensitive) pattern else pattern.lowercase(Locale.ROOT)

            // Lines are paired with 1-based numbers before filtering, so reported numbers match
            // the file; matching is a plain contains, with Locale.ROOT lowercasing so results do
            // not depend on the device locale.
            val matches = content.lines().mapIndexed { idx, line -> idx + 1 to line }
                .filter { (_, line) ->
                    val haystack = if (caseSensitive) line else line.lowercase(Locale.ROOT)
                    haystack.contains(needle)
                }
                .take(50)

            if (matches.isEmpty()) return "No matches for \"$pattern\" in $safePath"
            return buildString {
                appendLine("Matches for \"$pattern\" in $safePath (${matches.size} shown):")
                appendLine("-".repeat(60))
                matches.forEach { (lineNum, line) ->
                    appendLine("L$lineNum: $line")
                }
            }
        }
    }

    /** Shows `git status --short` and `git diff --stat HEAD` for a project directory. */
    class GetGitDiff(private val processRunner: ProcessRunner) : AgentTool() {
        /**
         * Shows git status --short and git diff --stat HEAD for a directory as two labelled
         * sections.
         */
        override val name = "get_git_diff"
        override val description =
            "Shows git status and unstaged/staged changes for the current project. " +
                "Useful for understanding what has changed before committing."
        override val requiresApproval = false

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Project directory to run git commands in. Defaults to current directory.")
                }
            }
        }

        override suspend fun execute(args: JsonObject): String {
            val workingDir = args.stringOrNull("path")
            return try {
                if (!processRunner.isSupported) {
                    return "Error: process execution is not supported on this platform"
                }
                // Both commands run one after the other in the same working directory; a null path
                // is passed on as null.
                val statusResult = processRunner.execute(listOf("git", "status", "--short"), workingDir)
                val diffResult = processRunner.execute(listOf("git", "diff", "--stat", "HEAD"), workingDir)
                val sb = StringBuilder()
                sb.appendLine("=== git status --short ===")
                // Empty stdout is shown as a placeholder, so a clean tree reads "(no changes)" and
                // "(no diff)"; exit codes are not reported.
                if (statusResult.stdout.isNotEmpty()) sb.append(statusResult.stdout) else sb.appendLine("(no changes)")
                // stderr is appended after the section with a "[stderr]" prefix, so a git error
                // such as running outside a repository appears in the text instead of failing the
                // call.
                if (statusResult.stderr.isNotEmpty()) sb.appendLine("[stderr] " + statusResult.stderr)
                sb.appendLine()
                sb.appendLine("=== git diff --stat HEAD ===")
                if (diffResult.stdout.isNotEmpty()) sb.append(diffResult.stdout) else sb.appendLine("(no diff)")
                if (diffResult.stderr.isNotEmpty()) sb.appendLine("[stderr] " + diffResult.stderr)
                sb.toString()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error running git commands: " + e.message
            }
        }
    }


    // ── create_file ─────────────────────────────────────────────
    class CreateFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
    ) : AgentTool() {
        /**
         * Creates a file only when none exists at the path, after the same indexed-root check as
         * write_file.
         */
        override val name = "create_file"
        override val description = "Create a new file with the given content. FAILS if the file already exists. Use write_file to overwrite or edit_file to modify an existing file. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute file path to create (must be inside an indexed project root)")
                }
                putJsonObject("content") {
                    put("type", "string")
                    put("description", "Content to write into the new file")
                }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val safePath = validateSafePath(path, indexedDirs())
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val content = args.stringOrNull("content") ?: return "Error: 'content' required"

            return try {
                val existing = try {
                    // Existence is tested by reading: a non-null result means the file exists. A
                    // read exception stops creation with its own message rather than assuming the
                    // file is absent.
                    fileSystem.readFile(safePath)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return "Error creating file: could not check whether $safePath exists: ${e.message}"
                }
                // An existing file, even an empty one, blocks creation and points the model to
                // write_file or edit_file.
                if (existing != null) {
                    return "Error: File already exists at $safePath. Use write_file to overwrite or edit_file to modify."
                }
                fileSystem.writeFile(safePath, content)
                "Created $safePath (${content.length} characters, ${content.lines().size} lines)"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The write failed: try the write once more and report its outcome
                try {
                    fileSystem.writeFile(safePath, content)
                    "Created $safePath (${content.length} characters, ${content.lines().size} lines)"
                } catch (writeEx: CancellationException) {
                    throw writeEx
                } catch (writeEx: Exception) {
                    "Error creating file: ${writeEx.message}"
                }
            }
        }
    }


    /**
     * Append content to the end of a file inside an indexed directory.
     * Creates the file if it doesn't exist. Optionally ensures a newline separator.
     */
    class AppendToFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>
    ) : AgentTool() {
        /**
         * Adds content to the end of a file inside an indexed root, creating the file when the
         * read returns null.
         */
        override val name = "append_to_file"
        override val description = "Append content to the end of an existing file. " +
            "If the file does not exist, creates it. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put(
                        "description",
                        "Absolute file path to append to (must be inside an indexed project root)"
                    )
                }
                putJsonObject("content") {
                    put("type", "string")
                    put("description", "Content to append")
                }
                putJsonObject("add_newline") {
                    put("type", "boolean")
                    put("description", "If true (default), ensures a newline separates existing content from appended content")
                }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val indexed = indexedDirs()
            val safePath = validateSafePath(path, indexed)
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed " +
                    "directory and free of `..` traversal)"

            val content = args.stringOrNull("content") ?: return "Error: 'content' required"
            // add_newline defaults to true when missing or not a boolean.
            val addNewline = (args["add_newline"] as? JsonPrimitive)?.booleanOrNull ?: true

            return try {
                // A null read is treated as "file does not exist", which decides both the content
                // and the reply wording below.
                val existing = fileSystem.readFile(safePath)

                val finalContent = if (existing == null) {
                    content
                } else {
                    // A separator is added only when requested, the file is non-empty and it does
                    // not already end in "\n". Example: existing "a\nb" plus "c" gives "a\nb\nc";
                    // existing "a\n" plus "c" gives "a\nc".
                    val needsSep = addNewline && existing.isNotEmpty() && !existing.endsWith("\n")
                    val sep = if (needsSep) "\n" else ""
                    existing + sep + content
                }
                // The whole file is rewritten with old plus new content in one writeFile call.
                fileSystem.writeFile(safePath, finalContent)
                // The reported line count covers the whole file after the append, not just the
                // added part.
                val lineCount = finalContent.lines().size
                if (existing == null) {
                    "Created $safePath with appended content ($lineCount lines total)"
                } else {
                    "Appended ${content.length} characters to $safePath " +
                        "($lineCount lines total)"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error appending to file: ${e.message}"
            }
        }
    }


    // ── move_file ──────────────────────────────────────────────────────────
    // Moves a file by copying to the destination then clearing the content
    // of the source. Approval-gated.
    // Both source and destination are validated against indexed directories.
    class MoveFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
    ) : AgentTool() {
        /**
         * Moves a file by writing its content to the destination and then writing an empty string
         * to the source; the source file is left in place, empty.
         */
        override val name = "move_file"
        override val description =
            "Move (rename) a file from source to destination. Requires user approval. " +
            "By default fails if the destination already exists (set overwrite=true to allow). " +
            "Note: if the platform does not support file deletion, the source file content is cleared after copying."
        override val requiresApproval = true

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("source") {
                    put("type", "string")
                    put("description", "Absolute path of the file to move (must be inside an indexed project root)")
                }
                putJsonObject("destination") {
                    put("type", "string")
                    put("description", "Absolute destination path (must be inside an indexed project root)")
                }
                putJsonObject("overwrite") {
                    put("type", "boolean")
                    put("description", "Allow overwriting destination if it already exists. Default: false")
                }
            }
            putJsonArray("required") { add("source"); add("destination") }
        }

        override suspend fun execute(args: JsonObject): String {
            val source = args.stringOrNull("source") ?: return "Error: 'source' required"
            val destination = args.stringOrNull("destination") ?: return "Error: 'destination' required"
            val overwrite = (args["overwrite"] as? JsonPrimitive)?.booleanOrNull ?: false
            val roots = indexedDirs()
            // Both paths are checked against the same root list, read once, and each refusal names
            // which side failed.
            val safeSource = validateSafePath(source, roots)
                ?: return "Error: Source path '$source' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val safeDestination = validateSafePath(destination, roots)
                ?: return "Error: Destination path '$destination' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            return try {
                // The source must be readable first; an unreadable source stops the move before
                // the destination is touched.
                val content = fileSystem.readFile(safeSource)
                    ?: return "Error: could not read source file at $safeSource"
                // With overwrite false, an existing destination is detected by a successful read
                // and stops the move before any write.
                if (!overwrite) {
                    val destExists = fileSystem.readFile(safeDestination)
                    if (destExists != null) {
                        return "Error: Destination '$safeDestination' already exists. Set overwrite=true to replace it."
                    }
                }
                // A move onto the same path is refused before writing, since writing then clearing
                // would leave the file empty.
                if (safeDestination == safeSource) {
                    return "Error: Source and destination are the same path ($safeSource)."
                }
                // The destination is written before the source is cleared, so a failure here
                // leaves the source untouched.
                fileSystem.writeFile(safeDestination, content)
                // A failure while clearing the source is recorded instead of failing the call,
                // because the copy has already succeeded; the reply then says "Copied" and names
                // the clearing error.
                var clearError: Exception? = null
                try {
                    fileSystem.writeFile(safeSource, "")
                } catch (e: Exception) {
                    clearError = e
                }
                if (clearError == null)
                    "Moved $safeSource → $safeDestination (${content.length} characters)"
                else
                    "Copied $safeSource → $safeDestination (${content.length} characters). Note: could not clear source file: ${clearError.message}"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error moving file: ${e.message}"
            }
        }
    }


    /**
     * Spawns a sub-agent with a fresh context window through [runner] and
     * returns the summary string it produces.
     */
    class Task(
        private val runner: suspend (
            prompt: String,
            files: List<String>,
            maxToolCalls: Int,
            model: String?,
        ) -> String,
    ) : AgentTool() {
        /**
         * Hands a prompt, optional files, a tool-call cap and an optional model id to the injected
         * runner and returns its summary string as the reply.
         */
        override val name = "task"
        override val description = "Spawn a sub-agent in a fresh context window to handle a focused task. " +
            "The sub-agent has the same tools (except 'task' itself) and returns one summary string. " +
            "Use for parallelisable lookups, multi-file reads, or narrowly-scoped investigations " +
            "whose intermediate context you do not want to pollute this conversation."

        /**
         * The setter is private and this class never assigns it, so the value stays false.
         */
        override var requiresApproval = false
            private set

        // Sub-agent loop can run many tool calls; give it a generous window
        // before the outer executor gives up on it. The sub-agent itself
        // has its own maxToolCalls cap, so this is a backstop.
        override val timeoutMs: Long = 30 * 60_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("prompt") {
                    put("type", "string")
                    put("description", "The task description handed to the sub-agent as its user message")
                }
                putJsonObject("files") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "string") }
                    put("description", "Optional file paths to preload into the sub-agent's context")
                }
                putJsonObject("max_tool_calls") {
                    put("type", "integer")
                    put("description", "Optional cap on tool calls the sub-agent may make. Default: ${DEFAULT_SUB_AGENT_MAX_TOOL_CALLS}")
                }
                putJsonObject("model") {
                    put("type", "string")
                    put("description", "Model id to run the sub-agent on (e.g. 'claude-opus-4-5'). When omitted the sub-agent inherits the caller's model selection.")
                }
            }
            putJsonArray("required") { add("prompt") }
        }

        override suspend fun execute(args: JsonObject): String {
            val prompt = args.stringOrNull("prompt")
                ?: return "Error: 'prompt' required"
            // A non-array files value gives an empty list; numbers become their text, for example
            // 3 gives "3", while nulls, objects and nested arrays are dropped.
            val files = (args["files"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?: emptyList()
            // Cap defaults to DEFAULT_SUB_AGENT_MAX_TOOL_CALLS unless the
            // caller passes max_tool_calls explicitly.
            val maxToolCalls = args.intOrNull("max_tool_calls") ?: DEFAULT_SUB_AGENT_MAX_TOOL_CALLS
            // A blank model id becomes null, which the runner receives as "no model given".
            val parentModel = args.stringOrNull("model")?.takeIf { it.isNotBlank() }
            return try {
                // The runner's string is returned unchanged; only exceptions other than
                // cancellation are rewritten as an error.
                runner(prompt, files, maxToolCalls, parentModel)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error: sub-agent failed: ${e.message ?: "unknown"}"
            }
        }

        private companion object {
            /**
             * Default tool-call cap for one sub-agent; the schema text interpolates it, so the
             * advertised default matches the applied one.
             */
            const val DEFAULT_SUB_AGENT_MAX_TOOL_CALLS = 20
        }
    }


    /**
     * Runs a small DAG of child sub-agent tasks through the injected [runner], which receives the
     * parsed plan, the plan-level tool-call budget and the optional model id, and returns the
     * per-step results that are rendered as a status table.
     */
    @StabilityInferred(parameters = 0)
    class TaskPlan(
        private val runner: suspend (SubAgentPlan, Int, String?) -> List<StepResult>
    ) : AgentTool() {
        /**
         * Parses a multi-step plan, checks it with validate, and passes it with a tool-call budget
         * and optional model id to the injected runner, then renders the step results.
         */
        override val name = "task_plan"
        override val description = "Run a multi-step sub-agent plan: a small DAG (max 8 steps) of focused child tasks. Independent steps run concurrently; dependent steps receive their dependencies' summaries. Each step may name a registry agent (agentId) whose tool scope NARROWS what the child can touch — children never gain tools the parent lacks. Returns a per-step status table. Use for investigations that decompose into 2+ ordered or parallel sub-tasks; use 'task' for a single one."
        override val requiresApproval = false
        /**
         * 1,800,000 ms is thirty minutes, the same allowance given to task and run_command.
         */
        override val timeoutMs = 1_800_000L

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("plan") {
                    put("type", "string")
                    put("description", "JSON-encoded plan: {\"steps\":[{\"id\":string,\"task\":string,\"agentId\"?:string,\"dependsOn\"?:[string],\"filesFromSteps\"?:boolean}]}. ids are unique; dependsOn references must exist; the graph must be acyclic; max 8 steps.")
                }
                putJsonObject("max_tool_calls") { put("type", "integer"); put("description", "Optional PLAN-LEVEL tool-call budget, split evenly across steps. Default: 40") }
                putJsonObject("model") {
                    put("type", "string")
                    put("description", "Model id the step sub-agents run on. When omitted the children inherit the caller's model selection.")
                }
            }
            putJsonArray("required") { add("plan") }
        }

        override suspend fun execute(args: JsonObject): String {
            // The plan may arrive as an inline object or as a JSON string; anything that cannot be
            // decoded gives the "'plan' required" error before validation runs.
            val plan = parsePlanArgument(args["plan"])
                ?: return "Error: 'plan' required — a SubAgentPlan object (or JSON string) with a 'steps' array"
            // validate returns a list of messages; all of them are joined with "; " into one
            // error, and the runner is not called.
            val validationErrors = plan.validate()
            if (validationErrors.isNotEmpty()) {
                return "Error: invalid plan — ${validationErrors.joinToString("; ")}"
            }
            // A missing, zero or negative budget becomes 40, the default named in the schema.
            val maxToolCalls = args.intOrNull("max_tool_calls")?.takeIf { it > 0 }
                ?: 40
            // A blank model id means the children inherit the caller's model.
            val parentModel = args.stringOrNull("model")?.takeIf { it.isNotBlank() }
            return try {
                // The runner receives the whole parsed plan and the budget; renderStepResults
                // turns its list into the reply text.
                val results = runner(plan, maxToolCalls, parentModel)
                renderStepResults(results)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                "Error: plan execution failed: ${e.message ?: "unknown"}"
            }
        }

        private companion object {
            /**
             * ignoreUnknownKeys lets steps carry extra fields without failing, and isLenient
             * accepts looser JSON such as unquoted strings.
             */
            private val planJson = Json {
                ignoreUnknownKeys = true
                isLenient = true
            }

            /**
             * Decodes a [SubAgentPlan] from the tool's `plan` argument. Accepts an inline JSON
             * object or a JSON-encoded string. Returns null on anything unparseable so the caller
             * can surface a clear error instead of running a malformed plan.
             */
            fun parsePlanArgument(element: JsonElement?): SubAgentPlan? {
                return try {
                    when {
                        // A JsonObject is decoded directly; a string primitive is decoded from its
                        // text; numbers, arrays, booleans, JSON null and a missing argument all
                        // give null.
                        element is JsonObject ->
                            planJson.decodeFromJsonElement(SubAgentPlan.serializer(), element)
                        element is JsonPrimitive && element.isString ->
                            planJson.decodeFromString(SubAgentPlan.serializer(), element.content)
                        else -> null
                    }
                } catch (_: Exception) {
                    // Any decoding exception, such as a missing steps array, also gives null, so
                    // the caller reports the single "'plan' required" message.
                    null
                }
            }
        }
    }


    /**
     * Web search via DuckDuckGo. The model is expected to call this
     * first, read the returned URLs, then call `page_fetch` on the
     * best results before answering.
     */
    class WebSearch(private val webSearch: WebSearchService) : AgentTool() {
        /**
         * Runs a web search and lists numbered rows of title, URL and optional snippet for the
         * model to follow up with page_fetch.
         */
        override val name = "web_search"
        override val description =
            "Search the public web via DuckDuckGo. Returns title + URL + snippet rows. " +
                "Use this when the user's question depends on recent or external info " +
                "that isn't in the model's training data. Follow up with `page_fetch` " +
                "to read the best result in detail."
        override val requiresApproval = false

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Search query (natural language)")
                }
                putJsonObject("max_results") {
                    put("type", "integer")
                    put("description", "Max result rows (default 8, hard cap 20)")
                }
            }
            putJsonArray("required") {
                add("query")
            }
        }

        override suspend fun execute(args: JsonObject): String {
            // A missing, null or whitespace-only query becomes an empty string and is rejected;
            // otherwise the trimmed query is used.
            val query = args.stringOrNull("query")?.trim().orEmpty()
            if (query.isEmpty()) return "Error: `query` is required"
            // max_results defaults to 8 and is clamped into 1..20, so 50 becomes 20 and 0 becomes
            // 1.
            val maxResults = (args.intOrNull("max_results") ?: 8).coerceIn(1, 20)
            return try {
                val results = webSearch.search(query, maxResults)
                // A null and an empty result list give the same "No results" reply.
                if (results.isNullOrEmpty()) return "No results for: $query"
                buildString {
                    appendLine("Search results for: $query")
                    appendLine()
                    // Rows are numbered from 1; a blank snippet is left out so that row has only
                    // title and URL.
                    results.forEachIndexed { index, r ->
                        appendLine("${index + 1}. ${r.title}")
                        appendLine("   ${r.url}")
                        if (r.snippet.isNotBlank()) appendLine("   ${r.snippet}")
                        appendLine()
                    }
                }.trim()
            } catch (t: Throwable) {
                "Search failed: ${t.message ?: t::class.simpleName}"
            }
        }
    }
    // ── page_fetch: pull the cleaned text out of a URL ──────────────────────
    class PageFetch(
        private val webSearch: WebSearchService,
    ) : AgentTool() {
        /**
         * Fetches a URL through the search service and returns its cleaned text, capped by
         * max_chars.
         */
        override val name = "page_fetch"
        override val description =
            "Fetch a web page and return its cleaned plain-text contents (HTML stripped, " +
                "truncated to ~50k chars). Pair with `web_search`. Only http(s) URLs are supported."
        override val requiresApproval = false // read-only

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("url") { put("type", "string"); put("description", "Absolute http(s) URL") }
                putJsonObject("max_chars") { put("type", "integer"); put("description", "Truncate cleaned text to N chars (default 50000)") }
            }
            putJsonArray("required") { add("url") }
        }

        override suspend fun execute(args: JsonObject): String {
            val url = args.stringOrNull("url")?.trim().orEmpty()
            if (url.isEmpty()) return "Error: `url` is required"
            // The cap defaults to 50,000 and is clamped into 1,024..50,000, so max_chars 500
            // becomes 1,024 and 80,000 becomes 50,000.
            val cap = (args.intOrNull("max_chars") ?: 50000)
                .coerceIn(1024, 50000)
            // A null fetch result and any thrown failure both become "Fetch failed" text; for a
            // thrown failure without a message the class name is shown instead.
            return runCatching { webSearch.fetch(url, cap) ?: "Fetch failed: no content from $url" }
                .getOrElse { "Fetch failed: ${it.message ?: it::class.simpleName}" }
        }
    }

    // ── deep_research: autonomous search → fetch → synthesize, with citations ──
    // Returns a fully-cited synthesis rather than the raw search results.
    class DeepResearch(
        private val research: WebResearchService,
        /** Resolves lazily each call. */
        private val providerSupplier: () -> AIProvider?,
        private val modelSupplier: () -> String,
        /** The user's current depth setting; the agent may override per call. */
        private val depthHint: () -> ResearchDepth? = { null },
    ) : AgentTool() {
        // Runs the research service for a question and returns its answer with a provenance
        // footer, using the provider, model and depth supplied at call time.
        override val name = "deep_research"
        override val description =
            "Autonomously research a question on the public web and return a CITED synthesis. " +
                "Prefer this over calling web_search/page_fetch yourself when a question needs " +
                "multiple sources cross-checked (library/API/error research or general knowledge). " +
                "Returns a written answer with inline [n] citations and a 'Sources:' list — pass " +
                "the Sources list through to the user verbatim."
        override val requiresApproval = false // read-only
        // 120,000 ms, two minutes, overrides the 30-second default for the multi-step research
        // run.
        override val timeoutMs = 120_000L

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("question") {
                    put("type", "string")
                    put("description", "The research question (natural language)")
                }
                putJsonObject("depth") {
                    put("type", "string")
                    put(
                        "description",
                        "\"quick\" (2 sub-queries, 3 sources), \"standard\" (4 sub-queries, " +
                            "5 sources), or \"deep\" (5 sub-queries, 6 sources + a gap-fill " +
                            "follow-up round that researches whatever the first pass left " +
                            "unanswered). Default standard; use deep for hard or multi-part questions.",
                    )
                }
            }
            putJsonArray("required") { add("question") }
        }

        override suspend fun execute(args: JsonObject): String {
            val question = args.stringOrNull("question")?.trim().orEmpty()
            if (question.isEmpty()) return "Error: `question` is required"
            // The depth argument and the user's hint are both passed to ResearchDepth.resolve,
            // which decides between them; either may be null.
            val depth = ResearchDepth.resolve(args.stringOrNull("depth"), depthHint())
            // Both suppliers are read on every call, so a provider or model chosen after the tool
            // was built is used; a missing provider or blank model stops before any research.
            val provider = providerSupplier()
                ?: return "Error: no AI provider is configured — set one in Settings."
            val model = modelSupplier()
            if (model.isBlank()) return "Error: pick a model first (top bar)."
            // research returns a Result; success appends the service's provenance footer to the
            // answer, failure becomes "Research failed" with the message or class name.
            return research
                .research(question, provider, model, depth)
                .fold(
                    onSuccess = { it.answer + WebResearchService.provenanceFooter(it) },
                    onFailure = { "Research failed: ${it.message ?: it::class.simpleName}" },
                )
        }
    }
    /** On-demand history recall — searches this conversation (optionally the user's other chats)
     *  so the model can re-fetch whatever scrolled out of the sliding context window. */
    class RecallConversation(
        private val retriever: ConversationRetriever,
        private val conversationIdSupplier: () -> String?,
        private val businessIdSupplier: () -> String = { "" },
    ) : AgentTool() {
        // Searches the current conversation's history, and optionally other conversations, for
        // turns matching a query, returning the retriever's text.
        override val name = "recall_conversation"
        override val description =
            "Search THIS conversation's full history — including earlier turns that scrolled out " +
                "of the context window — for messages relevant to a query, and get back the " +
                "matching question→answer turns. Use it when the user refers to something " +
                "discussed earlier that you can no longer see. Set crossSession=true to also " +
                "search the user's other past chats."
        override var requiresApproval = false

        override fun inputSchema(): kotlinx.serialization.json.JsonObject =
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties") {
                    putJsonObject("query") {
                        put("type", "string")
                        put("description", "What earlier topic / detail to recall")
                    }
                    putJsonObject("k") {
                        put("type", "integer")
                        put("description", "Max turns to recall (default 6, capped at 6)")
                    }
                    putJsonObject("crossSession") {
                        put("type", "boolean")
                        put("description", "Also search the user's other past conversations (default false)")
                    }
                }
                putJsonArray("required") { add("query") }
            }

        override suspend fun execute(args: kotlinx.serialization.json.JsonObject): String {
            val query = args.stringOrNull("query") ?: return "Error: 'query' required"
            // With no current conversation id the tool replies with a notice instead of searching.
            val convId = conversationIdSupplier() ?: return "No active conversation to recall from."
            // k defaults to 6 and is clamped into 1..6, so 10 becomes 6 and 0 becomes 1.
            val k = (args.intOrNull("k") ?: 6).coerceIn(1, 6)
            val crossSession = (args["crossSession"] as? JsonPrimitive)?.booleanOrNull ?: false
            return try {
                // The business id is read only for cross-session searches; a same-conversation
                // search always sends an empty string.
                retriever.recallText(
                    ConversationRetriever.RecallRequest(
                        conversationId = convId,
                        query = query,
                        maxTurns = k,
                        crossSession = crossSession,
                        businessId = if (crossSession) businessIdSupplier() else "",
                    ),
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                "Error recalling conversation: ${e.message}"
            }
        }
    }

    /** One-call context grounding for the agent ([ContextPackService]). Scopes to the open
     *  workspace project by default (the whole index if none is open); a named `directory`
     *  overrides. */
    class GroundTask(
        private val service: ContextPackService,
        private val activeScope: suspend () -> PackScope = { PackScope.AllProjects },
    ) : AgentTool() {
        // Builds one token-budgeted context pack for a query through the context pack service,
        // scoped to a named project or to the current active scope.
        override val name = "ground_task"
        override val description =
            "Ground the current task in the codebase in ONE call: fuses hybrid search, symbol " +
                "context (definition + callers + callees + tests), blast-radius/impact, design " +
                "decisions, and the staged diff into a token-budgeted pack. Prefer this FIRST on " +
                "a non-trivial task over hand-sequencing reads/searches. All local."
        override var requiresApproval = false

        override fun inputSchema(): kotlinx.serialization.json.JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "The task or question to ground, in natural language.")
                }
                putJsonObject("token_budget") {
                    put("type", "integer")
                    put("description", "Max tokens for the pack (default 8000, range 1000-16000).")
                }
                putJsonObject("directory") {
                    put("type", "string")
                    put(
                        "description",
                        "Scope to ONE indexed project by name or path (default: the open workspace " +
                            "project, or all indexed projects when none is open).",
                    )
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: kotlinx.serialization.json.JsonObject): String {
            val query = args.stringOrNull("query")?.trim().orEmpty()
            if (query.isEmpty()) return "Error: `query` is required"
            // The budget defaults to 8000 and is passed to buildPack as given.
            val budget = args.intOrNull("token_budget") ?: 8000
            val named = args.stringOrNull("directory")?.trim()?.takeIf { it.isNotEmpty() }
            // A non-blank directory argument becomes a named Project scope; otherwise activeScope
            // is asked each call, and it defaults to AllProjects when none was supplied.
            val scope = named?.let { PackScope.Project(it) } ?: activeScope()
            // includeDiff is always true, so every pack is asked to include the staged diff.
            val pack = service.buildPack(query, scope, tokenBudget = budget, includeDiff = true)
            // A blank pack is replaced by a "No context found" message naming the query.
            return pack.ifBlank { "No context found for: $query" }
        }
    }
}

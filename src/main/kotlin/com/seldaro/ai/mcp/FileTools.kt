/*
 * Implements the code-index tools as extension functions on the dispatcher. Each handler reads its
 * arguments from the JSON object and returns an error result when a required one is missing. It
 * then asks the repository, or the optional semantic search or conversation retriever, for data
 * and renders the answer as plain text. Directory names go through resolveDirectory, whose three
 * outcomes become no filter, an early error or a directory id. Several empty results pass through
 * IndexStalenessNotice.decorate. formatContent and formatSize are shared helpers for numbered file
 * excerpts and readable sizes.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.indexer.IndexStalenessNotice
import kotlinx.serialization.json.JsonObject
import kotlin.math.max
import kotlin.math.min

/**
 * Caps how many candidate paths handleGetFileStructure lists for an ambiguous path; any further
 * candidates are reported only as a count.
 */
private const val MAX_AMBIGUOUS_CANDIDATES = 10

/**
 * Runs a text search and then reloads each hit's file to show up to eight matching lines, each
 * with three lines of context on either side. Line matching here is a local case-insensitive
 * substring test, separate from however searchText chose the file.
 */
internal suspend fun ToolDispatcherImpl.handleSearchCode(args: JsonObject?): ToolCallResult {
    val query = args?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    val directoryName = args.stringOrNull("directory")
    val language = args.stringOrNull("language")
    // clampResultLimit receives the raw value, which is null when no limit was given.
    val limit = clampResultLimit(args.intOrNull("limit"))

    // A NotFound resolution returns its refusal text at once, so the search never runs against an
    // unknown directory.
    val dirId: Long? = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
        is DirectoryResolution.Resolved -> resolution.directoryId
    }

    val results = repository.searchText(query, dirId, language, limit)
    if (results.isEmpty()) return textResult(IndexStalenessNotice.decorate("No results found for '$query'"))

    val sb = StringBuilder()
    sb.appendLine("Found ${results.size} file(s) matching '$query':")
    sb.appendLine()
    val queryLower = query.lowercase()
    for (result in results) {
        // Content is fetched per result; a file with no stored content still gets its header line
        // but no excerpt.
        val file = repository.fetchFileByPath(result.fullPath)
        val content = file?.content
        sb.appendLine("--- ${result.relativePath} ---")
        if (content != null) {
            val lines = content.lines()
            val matchedLines = mutableListOf<Int>()
            for ((i, line) in lines.withIndex()) {
                if (line.lowercase().contains(queryLower)) {
                    matchedLines.add(i)
                }
            }
            for (lineIdx in matchedLines.take(8)) {
                val start = max(0, lineIdx - 3)
                val end = min(lines.size - 1, lineIdx + 3)
                for (j in start..end) {
                    val prefix = if (j == lineIdx) ">" else " "
                    sb.appendLine("$prefix ${j + 1}: ${lines[j]}")
                }
                sb.appendLine()
            }
            // Only eight hits are printed, so 11 matching lines give '... and 3 more matches'.
            if (matchedLines.size > 8) {
                sb.appendLine("... and ${matchedLines.size - 8} more matches")
            }
        }
        sb.appendLine()
    }
    return textResult(sb.toString())
}

/**
 * Hybrid semantic-plus-text search that returns an error when no semanticSearch is set for this
 * dispatcher.
 */
internal suspend fun ToolDispatcherImpl.handleSemanticSearch(args: JsonObject?): ToolCallResult {
    val query = args?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    val search = semanticSearch
        ?: return errorResult("semantic_search is not available in this context")
    val directoryName = args.stringOrNull("directory")
    val dirId: Long? = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
        is DirectoryResolution.Resolved -> resolution.directoryId
    }
    // The limit defaults to 10 and is clamped to 1..50, so 0 becomes 1 and 200 becomes 50.
    val limit = (args.intOrNull("limit") ?: 10).coerceIn(1, 50)

    val outcome = search.hybridSearch(query, dirId, limit)
    if (outcome.results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No results found for '$query'"))
    }
    // A null semanticProviderId means the outcome came from text matching alone, and the header
    // says so.
    val mode = outcome.semanticProviderId?.let { "semantic via $it + text" }
        ?: "text-only (no embedding provider)"
    val sb = StringBuilder()
    sb.appendLine("Hybrid search results for '$query' ($mode):")
    sb.appendLine()
    for ((index, r) in outcome.results.withIndex()) {
        val loc = if (r.startLine != null) "${r.relativePath}:${r.startLine}" else r.relativePath
        // Truncates the score to four decimals rather than rounding: 0.123456 becomes 1234.56,
        // then 1234, then 0.1234.
        val score = (r.score * 10000).toInt() / 10000.0
        sb.appendLine("${index + 1}. $loc [${r.matchType.name.lowercase()}] score=$score")
        // Null or blank snippets add no line; otherwise only the first non-blank line, trimmed, is
        // shown under the result.
        r.snippet
            ?.takeIf { it.isNotBlank() }
            ?.let { snippet ->
                val firstLine = snippet.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
                    ?: snippet.take(120)
                sb.appendLine("   $firstLine")
            }
    }
    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleRecallConversation(args: JsonObject?): ToolCallResult {
    val query = args?.stringOrNull("query")
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    val retriever = conversationRetriever
        ?: return errorResult("recall_conversation is not available in this context")
    val conversationId = args.stringOrNull("conversationId")
    // k defaults to 6 and is clamped to 1..6, so larger requests still recall at most six turns.
    val k = (args.intOrNull("k") ?: 6).coerceIn(1, 6)
    // Without a conversationId the recall is cross-session, and only then is
    // conversationBusinessIdSupplier called to scope it.
    val cross = conversationId == null
    val request = ConversationRetriever.RecallRequest(
        conversationId = conversationId.orEmpty(),
        query = query,
        maxTurns = k,
        crossSession = cross,
        businessId = if (cross) conversationBusinessIdSupplier() else "",
    )
    val text = retriever.recallText(request)
    return textResult(text)
}

/**
 * Returns a file's numbered content, looked up first by exact stored path and then by a substring
 * listing. One match is shown, several are listed for the caller to narrow, and none gives an
 * error.
 */
internal suspend fun ToolDispatcherImpl.handleGetFile(args: JsonObject?): ToolCallResult {
    val filePath = args?.stringOrNull("path")
    if (filePath.isNullOrEmpty()) return errorResult("Error: 'path' required")
    val startLine = args.intOrNull("startLine")
    val endLine = args.intOrNull("endLine")

    val file = repository.fetchFileByPath(filePath)
    if (file?.content != null) {
        // validateSafePath yields an error message or null, and it is checked on the stored full
        // path before any content is formatted.
        validateSafePath(file.fullPath)?.let { return errorResult(it) }
        return textResult(formatContent(file.fullPath, file.content, startLine, endLine))
    }

    // Because of take(10), a listing with more than ten matches still shows only ten paths. The
    // single-match branch applies only when the listing itself holds exactly one file.
    val matches = repository.listFiles(pattern = "*$filePath*").take(10)
    return when {
        matches.isEmpty() -> errorResult("File not found: $filePath")
        matches.size == 1 -> {
            val m = repository.fetchFileByPath(matches[0].fullPath)
            if (m?.content != null) {
                validateSafePath(m.fullPath)?.let { return errorResult(it) }
                return textResult(formatContent(m.fullPath, m.content, startLine, endLine))
            }
            // A single match that has no stored content is reported the same way as no match.
            errorResult("File not found: $filePath")
        }
        else -> {
            val sb = StringBuilder()
            sb.appendLine("Multiple files match '$filePath'. Be more specific:")
            sb.appendLine()
            for (m in matches) sb.appendLine("  ${m.fullPath}")
            textResult(sb.toString())
        }
    }
}

/**
 * Looks up a chunk by symbol name, optionally within one file, and prints the first match with its
 * file's relative path and line numbers.
 */
internal suspend fun ToolDispatcherImpl.handleGetChunk(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) return errorResult("Error: 'symbol' required")
    val filePath = args.stringOrNull("file")

    val chunks = if (filePath != null) {
        repository.getChunkBySymbolNameAndFile(symbol, filePath)
    } else {
        repository.getChunkBySymbolName(symbol)
    }
    // When several chunks share the name, only the first returned is shown.
    val chunk = chunks.firstOrNull() ?: return errorResult("No chunk found for symbol '$symbol'")

    // Find the file path for this chunk
    val files = repository.listFiles(pattern = null)
    val allFiles = repository.listFiles()
    // Finds the chunk's file by fetching listed files one by one until a fetched id equals
    // chunk.fileId. When none matches, the path prints as 'unknown'.
    val file = allFiles.firstOrNull { f ->
        repository.fetchFileByPath(f.fullPath)?.id == chunk.fileId
    }
    val relPath = file?.relativePath ?: "unknown"

    val sb = StringBuilder()
    sb.appendLine("File: $relPath")
    sb.appendLine("${chunk.kind}: ${chunk.name ?: symbol} (lines ${chunk.startLine}-${chunk.endLine})")
    sb.appendLine("-".repeat(60))
    for ((i, line) in chunk.content.lines().withIndex()) {
        sb.appendLine("${(chunk.startLine + i).toString().padStart(4)} | $line")
    }
    return textResult(sb.toString())
}

/**
 * Has no required arguments, so a null args leaves every filter null and lists without filtering.
 */
internal suspend fun ToolDispatcherImpl.handleListFiles(args: JsonObject?): ToolCallResult {
    val directoryName = args?.stringOrNull("directory")
    val pattern = args?.stringOrNull("pattern")
    val language = args?.stringOrNull("language")
    val dirId: Long? = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
        is DirectoryResolution.Resolved -> resolution.directoryId
    }

    val results = repository.listFiles(dirId, pattern, language)
    if (results.isEmpty()) return textResult("No files found")

    val sb = StringBuilder()
    sb.appendLine("Found ${results.size} file(s):")
    sb.appendLine()
    for (f in results) {
        // A missing size shows as '0 B', and symbol and import counts are left out when they are
        // zero.
        val sz = formatSize(f.sizeBytes ?: 0)
        val sym = if (f.symbolCount > 0) " ${f.symbolCount} symbols" else ""
        val imp = if (f.importCount > 0) " ${f.importCount} imports" else ""
        sb.appendLine("  ${f.relativePath}  [${f.language ?: "?"}] $sz$sym$imp")
    }
    return textResult(sb.toString())
}

/**
 * Renders totals and per-directory statistics. Each directory's languages are sorted by count,
 * highest first, so {kotlin=3, java=5} prints 'java: 5, kotlin: 3'.
 */
internal suspend fun ToolDispatcherImpl.handleGetProjectOverview(): ToolCallResult {
    val data = repository.getProjectOverview()
    val sb = StringBuilder()
    sb.appendLine("Project Overview")
    sb.appendLine("================")
    sb.appendLine()
    sb.appendLine("Total Files: ${data.totalFiles}")
    sb.appendLine("Total Symbols: ${data.totalSymbols}")
    sb.appendLine()
    for (d in data.directories) {
        sb.appendLine("Directory: ${d.name} (${d.path})")
        sb.appendLine("  Files: ${d.fileCount}, Symbols: ${d.symbolCount}")
        if (d.lastIndexed != null) sb.appendLine("  Last Indexed: ${d.lastIndexed}")
        if (d.languageCounts.isNotEmpty()) {
            val langStr = d.languageCounts.entries.sortedByDescending { it.value }
                .joinToString(", ") { "${it.key}: ${it.value}" }
            sb.appendLine("  Languages: $langStr")
        }
        sb.appendLine()
    }
    return textResult(IndexStalenessNotice.decorate(sb.toString()))
}

/**
 * Resolves the input to one indexed file in steps, reports ambiguity instead of guessing, and
 * lists that file's symbols with their line ranges.
 */
internal suspend fun ToolDispatcherImpl.handleGetFileStructure(args: JsonObject?): ToolCallResult {
    val filePath = args?.stringOrNull("path")
    if (filePath.isNullOrEmpty()) return errorResult("Error: 'path' required")

    // Step 1: try the input as an exact stored path.
    var entries = repository.getFileStructure(filePath)
    if (entries.isEmpty()) {
        // Step 2: LIKE fallback — suffix first, then substring.
        val suffixMatches = repository.listFiles(pattern = "%$filePath")
        val candidates = when {
            suffixMatches.isNotEmpty() -> suffixMatches
            else -> repository.listFiles(pattern = "%$filePath%")
        }

        when (candidates.size) {
            // Zero candidates leave entries empty, which falls through to the not-found message
            // below.
            0 -> Unit
            1 -> entries = repository.getFileStructure(candidates[0].fullPath)
            else -> {
                // A single candidate whose relative path equals the input is taken as the match.
                val exactRelMatches = candidates.filter { it.relativePath == filePath }
                // Example: the candidates 'app/a/Foo.kt' and 'a/Foo.kt' both suffix-match the
                // input 'a/Foo.kt', but only the second has that exact relative path, so it is
                // chosen.
                if (exactRelMatches.size == 1) {
                    entries = repository.getFileStructure(exactRelMatches[0].fullPath)
                } else {
                    val sb = StringBuilder()
                    sb.appendLine("'$filePath' matches ${candidates.size} indexed files. Re-run with one of:")
                    for (c in candidates.take(MAX_AMBIGUOUS_CANDIDATES)) {
                        sb.appendLine("  ${c.fullPath}")
                    }
                    // Example: 13 candidates list 10 paths and then '… and 3 more'.
                    if (candidates.size > MAX_AMBIGUOUS_CANDIDATES) {
                        sb.appendLine("  … and ${candidates.size - MAX_AMBIGUOUS_CANDIDATES} more")
                    }
                    return textResult(sb.toString())
                }
            }
        }
    }

    // Reached both when no file resolved and when the resolved file has no structure entries,
    // which is why the message names both cases.
    if (entries.isEmpty()) {
        return textResult(
            IndexStalenessNotice.decorate(
                "No symbols found in '$filePath'. The file is not in the index, or it has " +
                    "no extractable symbols."
            )
        )
    }

    val sb = StringBuilder()
    sb.appendLine("File Structure: $filePath")
    sb.appendLine("=".repeat(50))
    sb.appendLine()
    for (e in entries) {
        val lineInfo = when {
            e.lineNumber != null && e.endLine != null -> "lines ${e.lineNumber}-${e.endLine}"
            e.lineNumber != null -> "line ${e.lineNumber}"
            else -> ""
        }
        // The stored signature is preferred; without one the entry falls back to its kind and
        // name.
        val sigDisplay = if (!e.signature.isNullOrEmpty()) {
            "  ${e.signature}  [$lineInfo]"
        } else {
            "  ${e.kind} ${e.name}  [$lineInfo]"
        }
        sb.appendLine(sigDisplay)
    }
    return textResult(sb.toString())
}

internal suspend fun ToolDispatcherImpl.handleGetSymbolUsages(arguments: JsonObject?): ToolCallResult {
    val symbolName = arguments?.stringOrNull("symbol_name")
        ?: return errorResult("'symbol_name' required")
    // The error echoes at most 32 characters of the rejected input.
    if (!IDENTIFIER_REGEX.matches(symbolName)) {
        return errorResult(
            "Error: 'symbol_name' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbolName.take(32)}')"
        )
    }
    val filePath = arguments.stringOrNull("file_path")

    // Without file_path every search hit counts. Otherwise the target is resolved by exact path,
    // then by the first substring listing, and hits are filtered to its full path. An unresolvable
    // file returns 'No usages' rather than an error.
    val searchResults = if (filePath.isNullOrEmpty()) {
        repository.searchText(symbolName)
    } else {
        val target = repository.fetchFileByPath(filePath)
            ?: repository.listFiles(pattern = "*$filePath*").firstOrNull()?.let {
                repository.fetchFileByPath(it.fullPath)
            } ?: return textResult("No usages found for '$symbolName'")
        // Keep only the hits in the requested file.
        repository.searchText(symbolName).filter { it.fullPath == target.fullPath }
    }
    if (searchResults.isEmpty()) return textResult("No usages found for '$symbolName'")

    // Lines starting with one of these prefixes count as definitions, not usages.
    val defPrefixes = listOf(
        "fun ", "class ", "def ", "function ", "object ", "interface ", "struct ",
    )

    data class UsageLine(val lineNumber: Int, val lineText: String)

    // Collect up to 50 non-definition usage lines across the top 10 files.
    val maxUsages = 50
    val maxFilesScanned = 10
    val filesToScan = searchResults.take(maxFilesScanned)
    // The per-file cap spreads the 50 usages over the scanned files but never drops below 5. So 10
    // files get 5 each, 3 files get 16, and 1 file gets 50.
    val maxLinesPerFile = maxOf(5, maxUsages / maxOf(filesToScan.size, 1))
    var totalUsages = 0
    val fileUsages = mutableListOf<Pair<String, List<UsageLine>>>()
    for (r in filesToScan) {
        // Once the global cap is reached, the remaining files are not fetched.
        if (totalUsages >= maxUsages) break
        val file = repository.fetchFileByPath(r.fullPath)
        val content = file?.content ?: continue
        val usages = mutableListOf<UsageLine>()
        for ((i, line) in content.lines().withIndex()) {
            // The test is a case-sensitive substring match, so 'foo' also matches 'foobar'.
            if (symbolName in line) {
                val stripped = line.trimStart()
                // A matching line is skipped when its trimmed text starts with a listed prefix.
                // For foo, '  fun foo(x)' and 'fun bar() = foo()' are both skipped, while 'val y =
                // foo()' is counted.
                if (defPrefixes.any { stripped.startsWith(it) && symbolName in stripped }) continue
                usages.add(UsageLine(i + 1, line))
                totalUsages++
                if (usages.size >= maxLinesPerFile || totalUsages >= maxUsages) break
            }
        }
        if (usages.isNotEmpty()) {
            fileUsages.add(r.relativePath to usages)
        }
    }

    // Reached when there were hits but every matching line was a definition or the files had no
    // stored content.
    if (fileUsages.isEmpty()) return textResult("No usage lines found for '$symbolName' (only definition lines encountered)")

    val sb = StringBuilder()
    sb.appendLine("Usages of '$symbolName' ($totalUsages usage(s) across ${fileUsages.size} file(s)):")
    sb.appendLine()
    for ((path, usages) in fileUsages) {
        sb.appendLine("File: $path")
        for (u in usages) {
            sb.appendLine("  L${u.lineNumber}: ${u.lineText.trim()}")
        }
        sb.appendLine()
    }
    // The cap note appears once the total reaches 50, whether or not more usages remained.
    if (totalUsages >= maxUsages) {
        sb.appendLine("(capped at $maxUsages usages across $maxFilesScanned files)")
    }
    return textResult(sb.toString())
}

/**
 * Turns the 1-based, inclusive startLine and endLine into the 0-based half-open range from start
 * to end, clamped to the file.
 */
internal fun ToolDispatcherImpl.formatContent(
    path: String,
    content: String,
    startLine: Int?,
    endLine: Int?,
): String {
    val lines = content.lines()
    val start = ((startLine ?: 1) - 1).coerceIn(0, lines.size)
    val end = (endLine ?: lines.size).coerceIn(0, lines.size).coerceAtLeast(start)
    val sb = StringBuilder()
    sb.appendLine("File: $path")
    if (startLine == null && endLine == null) {
        sb.appendLine("Lines: ${lines.size}")
    } else {
        sb.appendLine("Lines: ${start + 1}-$end of ${lines.size}")
    }
    sb.appendLine("-".repeat(60))
    for (i in start until end) {
        sb.appendLine("${(i + 1).toString().padStart(4)} | ${lines[i]}")
    }
    return sb.toString()
}

/**
 * Keeps one decimal by truncation, not rounding: 1023 is '1023 B', 1536 is '1.5 KB', 1500 is '1.4
 * KB' and 3000000 is '2.8 MB'.
 */
internal fun ToolDispatcherImpl.formatSize(bytes: Int): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "${(bytes / 1024.0 * 10).toInt() / 10.0} KB"
    else -> "${(bytes / (1024.0 * 1024) * 10).toInt() / 10.0} MB"
}

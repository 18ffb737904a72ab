/*
 * Extension handlers on ToolDispatcherImpl turn optional JSON tool arguments into repository
 * queries and render the answers as plain-text reports, some as fixed-width tables. Most handlers
 * first resolve an optional directory name through resolveDirectory, return an error result when
 * the name is not found, and otherwise pass either a directory id or null to the repository.
 * Results are wrapped with textResult, and invalid input is wrapped with errorResult. When the
 * dead-code or all-metrics queries come back empty, their messages go through
 * IndexStalenessNotice.decorate. The single-file branch of handleGetMetrics reuses
 * formatFileMetrics.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.indexer.IndexStalenessNotice
import com.seldaro.ai.model.FileMetricsResult

import kotlinx.serialization.json.JsonObject

internal suspend fun ToolDispatcherImpl.handleGetMetrics(args: JsonObject?): ToolCallResult {
    val filePath = args?.stringOrNull("file")
    val directoryName = args?.stringOrNull("directory")

    // An empty "file" string counts as absent, so the call falls through to the project summary
    // instead of a file lookup.
    if (!filePath.isNullOrEmpty()) {
        val metrics = repository.getFileMetricsByPath(filePath)
        if (metrics != null) return textResult(formatFileMetrics(metrics))
        // If the exact path has no metrics, this retries listFiles with the path wrapped in
        // percent signs. The fallback is used only when exactly one file comes back, so zero or
        // several matches both end in the not-found message.
        val found = repository.listFiles(pattern = "%$filePath%")
        if (found.size == 1) {
            val m = repository.getFileMetricsByPath(found[0].fullPath)
            if (m != null) return textResult(formatFileMetrics(m))
        }
        return textResult("No metrics found for '$filePath'")
    }

    // NotFound returns the refusal text from inside the when, so the repository is never queried
    // for an unknown directory name. NotRequested passes a null id to the repository.
    val directoryId = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    val summary = repository.getMetricsSummary(directoryId)

    val output = buildString {
        appendLine("Project Metrics Summary")
        appendLine("=======================")
        appendLine()
        appendLine("Files analyzed:    ${summary.totalFiles}")
        appendLine("Total lines:       ${summary.totalLines}")
        appendLine("Code lines:        ${summary.totalCodeLines}")
        appendLine("Comment lines:     ${summary.totalCommentLines}")
        appendLine("Blank lines:       ${summary.totalBlankLines}")
        // Guards the division when nothing was counted. The ratio is truncated to one decimal
        // rather than rounded, for example 37 comment lines of 300 gives 12.333…, then 123.33
        // after multiplying by 10, then 123, then 12.3.
        if (summary.totalLines > 0) {
            val commentRatio = (summary.totalCommentLines.toDouble() / summary.totalLines * 100)
            appendLine("Comment ratio:     ${(commentRatio * 10).toLong() / 10.0}%")
        }
        // Uses the same truncation, so an average of 4.96 prints as 4.9.
        appendLine("Avg complexity:    ${(summary.avgComplexity * 10).toLong() / 10.0}")
        appendLine("Max complexity:    ${summary.maxComplexity}")
        appendLine("Total functions:   ${summary.totalFunctions}")
        appendLine("Total classes:     ${summary.totalClasses}")
    }

    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleFindDeadCode(args: JsonObject?): ToolCallResult {
    val directoryName = args?.stringOrNull("directory")
    // The limit defaults to 50 and is clamped to the range 1..1000, so 0 becomes 1 and 5000
    // becomes 1000. The clamped value is also what the empty-result message reports as the search
    // depth.
    val limit = (args?.intOrNull("limit")?.toLong() ?: 50L).coerceIn(1L, 1000L)

    val directoryId = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    val results = repository.findUnreferencedSymbols(directoryId, limit)

    if (results.isEmpty()) {
        // The scope phrase depends only on whether a name was supplied. An unknown name has
        // already returned through the NotFound branch.
        val scope = directoryName?.let { "in directory '$it'" } ?: "across the indexed codebase"
        return textResult(
            IndexStalenessNotice.decorate(
                "No unreferenced symbols found $scope (searched up to $limit). This means " +
                    "none of the symbols examined were flagged as unreferenced — not a " +
                    "guarantee every symbol is used."
            )
        )
    }

    val output = buildString {
        appendLine("Found ${results.size} potentially unreferenced symbol(s):")
        appendLine()
        for (r in results) {
            appendLine("  ${r.kind} ${r.symbolName} (${r.relativePath}:${r.lineNumber ?: 0})")
            if (!r.signature.isNullOrEmpty()) {
                appendLine("    ${r.signature}")
            }
        }
        appendLine()
        appendLine("Note: These symbols have no cross-references in the indexed codebase.")
        appendLine("They may still be used via reflection, dynamic calls, or external consumers.")
    }

    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleFindComplexFiles(args: JsonObject?): ToolCallResult {
    // Threshold and limit default to 10 and 20 and are passed through without clamping.
    val threshold = args?.intOrNull("threshold")?.toLong() ?: 10L
    val limit = args?.intOrNull("limit")?.toLong() ?: 20L

    val results = repository.getFilesAboveComplexity(threshold, limit)

    if (results.isEmpty()) {
        return textResult("No files found with complexity above $threshold")
    }

    val output = buildString {
        appendLine("Files with cyclomatic complexity > $threshold:")
        appendLine()
        appendLine("  ${"File".padEnd(50)} Complexity  Functions  LOC")
        appendLine("  ${"-".repeat(50)} ----------  ---------  ---")
        for (m in results) {
            // Long paths keep their last 48 characters, so the file name stays visible. Padding to
            // 50 aligns the numeric columns under the header, for example a 70-character path
            // loses its first 22 characters.
            val name = m.relativePath.takeLast(48).padEnd(50)
            appendLine(
                "  $name ${m.cyclomaticComplexity.toString().padStart(10)}  ${m.functionCount.toString().padStart(9)}  ${m.totalLines}"
            )
        }
    }

    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleAnalyzeImpact(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")

    // A missing or empty symbol is rejected before any pattern check or query runs.
    if (symbol.isNullOrEmpty()) return errorResult("Error: 'symbol' required")

    // Input that fails IDENTIFIER_REGEX never reaches analyzeImpact. The echo is cut to 32
    // characters, which keeps the error short for long input.
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult(
            "Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')"
        )
    }

    val impact = repository.analyzeImpact(symbol)

    val output = buildString {
        appendLine("Impact analysis for '${impact.symbolName}':")
        appendLine()
        appendLine("Direct references:  ${impact.directReferences}")
        appendLine("Direct callers:     ${impact.directCallers}")
        appendLine("Files affected:     ${impact.fileReferences}")
        appendLine("Risk level:         ${impact.riskLevel}")
        appendLine()
        // The references and callers sections are left out entirely when their lists are empty.
        if (impact.topReferences.isNotEmpty()) {
            appendLine("Top references:")
            for (ref in impact.topReferences) {
                appendLine("  ${ref.relativePath}:${ref.lineNumber}")
                if (!ref.context.isNullOrEmpty()) appendLine("    ${ref.context}")
            }
            appendLine()
        }
        if (impact.topCallers.isNotEmpty()) {
            appendLine("Top callers:")
            for (c in impact.topCallers) {
                appendLine("  ${c.symbolName} (${c.relativePath}:${c.lineNumber})")
            }
        }
    }

    return textResult(output)
}

internal suspend fun ToolDispatcherImpl.handleGetAllMetrics(args: JsonObject?): ToolCallResult {
    val directoryName = args?.stringOrNull("directory")
    // Resolves the directory the same way as the other handlers; a null id is passed when no
    // directory was named.
    val directoryId = when (val resolution = resolveDirectory(directoryName)) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    val metrics = repository.getAllFileMetrics(directoryId)

    if (metrics.isEmpty()) {
        val scope = directoryName?.let { "for directory '$it'" } ?: "for any indexed directory"
        return textResult(
            IndexStalenessNotice.decorate(
                "No file metrics found $scope. Index a directory first, or " +
                    "the analysis pass for this scope hasn't produced metrics yet."
            )
        )
    }

    val output = buildString {
        appendLine("Per-file metrics (${metrics.size} files):")
        appendLine()
        appendLine("  ${"File".padEnd(45)} Lang    LOC  Code  Cmnt  Cmplx  Funcs  Classes")
        appendLine("  ${"-".repeat(45)} -----  ----  ----  ----  -----  -----  -------")
        for (m in metrics) {
            // Keeps the last 43 characters padded to 45, which matches the narrower "File" column
            // of this table.
            val name = m.relativePath.takeLast(43).padEnd(45)
            // Padding and then taking 5 characters makes the column exactly 5 wide, so "kotlin"
            // becomes "kotli" and a null language becomes "?" followed by four spaces.
            val lang = (m.language ?: "?").padEnd(5).take(5)
            appendLine(
                "  $name $lang  ${m.totalLines.toString().padStart(4)}  ${m.codeLines.toString().padStart(4)}  ${m.commentLines.toString().padStart(4)}  ${m.cyclomaticComplexity.toString().padStart(5)}  ${m.functionCount.toString().padStart(5)}  ${m.classCount.toString().padStart(7)}"
            )
        }
    }

    return textResult(output)
}

// --- Formatters ---

internal fun ToolDispatcherImpl.formatFileMetrics(m: FileMetricsResult): String {
    // Builds the single-file report used by handleGetMetrics, with fields labelled to a common
    // width.
    return buildString {
        appendLine("Metrics for '${m.relativePath}':")
        appendLine()
        appendLine("Language:            ${m.language ?: "unknown"}")
        appendLine("Total lines:         ${m.totalLines}")
        appendLine("Code lines:          ${m.codeLines}")
        appendLine("Comment lines:       ${m.commentLines}")
        appendLine("Blank lines:         ${m.blankLines}")
        // Skips the ratio for a file with zero lines to avoid dividing by zero.
        if (m.totalLines > 0) {
            // Multiplying by 1000 before truncating and dividing by 10.0 gives a percentage
            // truncated to one decimal, for example 25 of 200 lines gives 125 and then 12.5.
            val ratio = (m.commentLines.toDouble() / m.totalLines * 1000).toLong() / 10.0
            appendLine("Comment ratio:       $ratio%")
        }
        appendLine("Cyclomatic complex.: ${m.cyclomaticComplexity}")
        appendLine("Max func complex.:   ${m.maxFunctionComplexity}")
        appendLine("Function count:      ${m.functionCount}")
        appendLine("Class count:         ${m.classCount}")
        // The average function length is also truncated to one decimal, so 7.38 prints as 7.3.
        appendLine("Avg function length: ${(m.avgFunctionLength * 10).toLong() / 10.0} lines")
    }
}

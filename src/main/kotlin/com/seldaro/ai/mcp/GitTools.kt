/*
 * Handles git blame and git history tool calls by querying the dispatcher's git analyzer and
 * formatting the results as fixed-width text reports. Both handlers follow the same order: confirm
 * an analyzer exists, resolve the repository directory through resolveDirectoryPath, turn every
 * unresolved case into an error result, and check that the directory is a git repository before
 * querying it. The history handler branches on a mode argument: contributors, hotspots, or a
 * commit listing by default. Directory resolution re-reads every indexed directory from the
 * repository on each call.
 */
package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject

internal suspend fun ToolDispatcherImpl.handleGitBlame(args: JsonObject?): ToolCallResult {
        // The analyzer check runs before any argument check, so a missing 'file' is only reported
        // on platforms where git analysis is available.
        val analyzer = gitAnalyzer ?: return errorResult("Git analysis not available on this platform")
        val file = args?.stringOrNull("file") ?: return errorResult("'file' required")
        // The repository directory comes from the 'directory' hint or the single indexed directory.
        val dirPath = when (val resolved = resolveDirectoryPath(args?.stringOrNull("directory"))) {
            is DirectoryPathResolution.Resolved -> resolved.path
            DirectoryPathResolution.NoneIndexed ->
                return errorResult("No directories are indexed yet.")
            is DirectoryPathResolution.Ambiguous -> return errorResult(
                "Multiple directories are indexed; specify 'directory'. Indexed directories: " +
                    "${resolved.indexedNames.sorted().joinToString(", ")}.",
            )
            is DirectoryPathResolution.NotFound -> return errorResult(resolved.refusalText())
        }

        // Checking the repository first gives a non-repository directory an explicit error instead
        // of an empty blame result.
        if (!analyzer.isGitRepo(dirPath)) {
            return errorResult("Not a git repository: $dirPath")
        }

        val blameLines = analyzer.blame(file, dirPath)
        // An empty blame list is reported as a normal text result, not as an error.
        if (blameLines.isEmpty()) return textResult("No blame data for '$file'")

        val sb = StringBuilder()
        sb.appendLine("Git blame for: $file")
        sb.appendLine("=".repeat(60))
        for (bl in blameLines) {
            sb.appendLine("${bl.lineNumber.toString().padStart(4)} | ${bl.commitHash} | ${bl.author.take(20).padEnd(20)} | ${bl.content}")
        }
        return textResult(sb.toString())
    }

internal suspend fun ToolDispatcherImpl.handleGitHistory(args: JsonObject?): ToolCallResult {
        val analyzer = gitAnalyzer ?: return errorResult("Git analysis not available on this platform")
        // The 'file' argument is optional here; when it is null, the commit listing covers the
        // whole repository instead of a single file.
        val file = args?.stringOrNull("file")
        // See handleGitBlame: 'directory' selects the repository directory.
        val dirPath = when (val resolved = resolveDirectoryPath(args?.stringOrNull("directory"))) {
            is DirectoryPathResolution.Resolved -> resolved.path
            DirectoryPathResolution.NoneIndexed ->
                return errorResult("No directories are indexed yet.")
            is DirectoryPathResolution.Ambiguous -> return errorResult(
                "Multiple directories are indexed; specify 'directory'. Indexed directories: " +
                    "${resolved.indexedNames.sorted().joinToString(", ")}.",
            )
            is DirectoryPathResolution.NotFound -> return errorResult(resolved.refusalText())
        }
        // Mode matching is exact and case-sensitive, so any value other than "contributors" or
        // "hotspots" produces the commit listing.
        val mode = args?.stringOrNull("mode") ?: "commits"
        // The limit is passed to the hotspot and commit queries but not to the contributor query.
        val limit = args?.intOrNull("limit") ?: 20

        if (!analyzer.isGitRepo(dirPath)) {
            return errorResult("Not a git repository: $dirPath")
        }

        // Contributors mode ignores both 'file' and 'limit'.
        if (mode == "contributors") {
            val contribs = analyzer.contributors(dirPath)
            if (contribs.isEmpty()) return textResult("No contributor data found")
            val sb = StringBuilder()
            sb.appendLine("Contributors:")
            sb.appendLine("=".repeat(60))
            for (c in contribs) {
                sb.appendLine("  ${c.commitCount.toString().padStart(5)} commits  ${c.name} <${c.email}>")
            }
            return textResult(sb.toString())
        }

        if (mode == "hotspots") {
            val hotspots = analyzer.hotspots(dirPath, limit)
            if (hotspots.isEmpty()) return textResult("No hotspot data found")
            val sb = StringBuilder()
            sb.appendLine("File change hotspots (most frequently changed):")
            sb.appendLine("=".repeat(60))
            for (h in hotspots) {
                sb.appendLine("  ${h.changeCount.toString().padStart(5)} changes  ${h.filePath}")
            }
            return textResult(sb.toString())
        }

        // Any other mode lists commits
        val commits = if (file != null) analyzer.fileHistory(file, dirPath, limit) else analyzer.repoHistory(dirPath, limit)
        if (commits.isEmpty()) return textResult("No commit history found")
        val sb = StringBuilder()
        // The header reports how many commits were returned, which can be fewer than the limit.
        sb.appendLine("Git history for: ${file ?: "repository"} (${commits.size} commits)")
        sb.appendLine("=".repeat(60))
        for (c in commits) {
            // Hashes are shortened to their first 8 characters, unlike blame output, which prints
            // them in full.
            sb.appendLine("${c.hash.take(8)} | ${c.authorName} | ${c.message}")
        }
        return textResult(sb.toString())
    }

/** The unified refusal for a 'directory' hint that matches no indexed directory. */
internal fun DirectoryPathResolution.NotFound.refusalText(): String = buildString {
    append("Directory '$requested' is not indexed.")
    // With no indexed directories, the none-indexed note replaces the listing; otherwise names are
    // sorted so the output is stable.
    if (indexedNames.isEmpty()) {
        append(" No directories are indexed yet.")
    } else {
        append(" Indexed directories: ")
        append(indexedNames.sorted().joinToString(", "))
        append(".")
    }
}

/**
 * Resolve a 'directory' hint to a directory path: the first indexed directory whose name
 * equals [directoryName] or whose path contains it (both case-insensitive); otherwise
 * [DirectoryPathResolution.NotFound]. Without a hint, the single indexed directory is used.
 */
internal suspend fun ToolDispatcherImpl.resolveDirectoryPath(
        directoryName: String?,
    ): DirectoryPathResolution {
        val all = repository.fetchAllDirectories()
        return when {
            // A hint is checked before the directory count, so even a single indexed directory
            // yields NotFound if the hint does not match it. The first match in fetch order wins,
            // so the hint "app" can select a path such as "/src/myapp" if that directory comes
            // before one named "app".
            directoryName != null -> {
                val match = all.firstOrNull {
                    it.name.equals(directoryName, ignoreCase = true) ||
                        it.path.contains(directoryName, ignoreCase = true)
                }
                if (match != null) DirectoryPathResolution.Resolved(match.path)
                else DirectoryPathResolution.NotFound(directoryName, all.map { it.name })
            }
            all.size == 1 -> DirectoryPathResolution.Resolved(all.single().path)
            // This case is only reached without a hint; a hint with no indexed directories gives
            // NotFound with an empty name list, which refusalText handles.
            all.isEmpty() -> DirectoryPathResolution.NoneIndexed
            else -> DirectoryPathResolution.Ambiguous(all.map { it.name })
        }
    }

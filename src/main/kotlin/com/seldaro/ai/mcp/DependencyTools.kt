/*
 * Answers dependency tool calls by reading import and dependency records from the repository and
 * formatting them as indented plain-text lists. Each handler reads a path from the JSON arguments.
 * It returns an error result when a required path is missing or cannot be matched, and a text
 * result otherwise. handleAnalyzeDependencies resolves a path, with a wildcard fallback, and hands
 * the indexed file to handleAnalyzeDependenciesForFile, which builds the sections chosen by
 * direction. handleGetDependencyGraph reports file-to-file dependencies for one file, or a capped
 * import listing for a whole directory.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.model.IndexedFile
import kotlinx.serialization.json.JsonObject

suspend fun ToolDispatcherImpl.handleGetImports(args: JsonObject?): ToolCallResult {
    val filePath = args?.let { stringOrNull(it, "file") }
    if (filePath.isNullOrEmpty()) return errorResult("Error: 'file' required")
    // Any direction other than "imported_by" falls through to the direct-imports listing, so an
    // unrecognised value behaves like "imports".
    val direction = stringOrNull(args, "direction") ?: "imports"

    if (direction == "imported_by") {
        // The one given path is passed as both arguments, whereas handleAnalyzeDependenciesForFile
        // passes the file's full and relative paths separately.
        val importers = repository.getImportedBy(filePath, filePath)
        if (importers.isEmpty()) return textResult("No files found that import '$filePath'")

        val result = buildString {
            appendLine("Files that import '$filePath':")
            appendLine()
            for (file in importers) {
                appendLine("  $file")
            }
        }
        return textResult(result)
    }

    // Direct imports
    val indexed = repository.fetchFileByPath(filePath)
    // There is no wildcard fallback here, and an unindexed path yields a plain text result rather
    // than an error result.
    if (indexed == null) {
        return textResult("'$filePath' is not in the index, so its imports were not examined.")
    }
    val imports = repository.getImportsForFile(indexed.id)
    if (imports.isEmpty()) return textResult("'$filePath' is indexed and has no recorded imports.")

    val result = buildString {
        appendLine("Imports in '$filePath':")
        appendLine()
        for (imp in imports) {
            append("  ${imp.importedName}")
            // A null kind prints the imported name alone, with no parenthesised suffix.
            if (imp.kind != null) append(" (${imp.kind})")
            appendLine()
        }
    }
    return textResult(result)
}

suspend fun ToolDispatcherImpl.handleAnalyzeDependencies(args: JsonObject?): ToolCallResult {
    val filePath = args?.let { stringOrNull(it, "file") }
    if (filePath.isNullOrEmpty()) return errorResult("Error: 'file' required")
    // With "both", both sections appear, and "imports" or "imported_by" gives one section. Any
    // other value produces only the header.
    val direction = stringOrNull(args, "direction") ?: "both"

    var indexed = repository.fetchFileByPath(filePath)
    if (indexed == null) {
        // Fall back to a wildcard search; only a single unambiguous match is accepted
        val matches = repository.listFiles(null, "*$filePath*")
        if (matches.size != 1) {
            return errorResult("File not found: $filePath")
        }
        // The single match is fetched again by its full path to obtain the IndexedFile that the
        // analysis needs.
        indexed = repository.fetchFileByPath(matches[0].fullPath)!!
    }

    return handleAnalyzeDependenciesForFile(indexed, direction)
}

suspend fun ToolDispatcherImpl.handleAnalyzeDependenciesForFile(
    file: IndexedFile, direction: String
): ToolCallResult {
    val sb = StringBuilder()
    sb.appendLine("Dependency analysis for '${file.relativePath}':")
    sb.appendLine()

    if (direction == "imports" || direction == "both") {
        val imports = repository.getImportsForFile(file.id)
        // The count precedes the items, so an empty list prints "Imports (0):" followed by
        // "(none)".
        sb.appendLine("Imports (${imports.size}):")
        if (imports.isEmpty()) {
            sb.appendLine("  (none)")
        } else {
            for (imp in imports) {
                sb.append("  ${imp.importedName}")
                if (imp.kind != null) sb.append(" (${imp.kind})")
                sb.appendLine()
            }
        }
        sb.appendLine()
    }

    if (direction == "imported_by" || direction == "both") {
        val importedBy = repository.getImportedBy(file.fullPath, file.relativePath)
        sb.appendLine("Imported by (${importedBy.size}):")
        if (importedBy.isEmpty()) {
            sb.appendLine("  (none found)")
        } else {
            for (importer in importedBy) {
                sb.appendLine("  $importer")
            }
        }
    }

    return textResult(sb.toString())
}

suspend fun ToolDispatcherImpl.handleGetDependencyGraph(args: JsonObject?): ToolCallResult {
    val path = args?.let { stringOrNull(it, "directory") }
    val filePath = args?.let { stringOrNull(it, "file") }

    // A non-empty file argument takes precedence, and any directory argument is then ignored.
    if (!filePath.isNullOrEmpty()) {
        val indexed = repository.fetchFileByPath(filePath)
            ?: return errorResult("File not found: $filePath")
        // These are file records printed by relative path, not raw import names as in the
        // directory branch.
        val deps = repository.getDependenciesForFile(indexed.id)
        val dependents = repository.getDependentsOfFile(indexed.id)

        val sb = StringBuilder()
        sb.appendLine("Dependency graph for '${indexed.relativePath}':")
        sb.appendLine()

        sb.appendLine("Depends on (${deps.size}):")
        for (dep in deps) {
            sb.appendLine("  -> ${dep.relativePath}")
        }
        sb.appendLine()
        sb.appendLine("Depended on by (${dependents.size}):")
        for (dep in dependents) {
            sb.appendLine("  <- ${dep.relativePath}")
        }
        return textResult(sb.toString())
    }

    // This is reached only when no file was given. Each resolution case maps to a listing, a
    // prompt text, or an error result.
    val resolution = resolveDirectory(path)
    when (resolution) {
        is DirectoryResolution.Resolved -> {
            val directoryId = resolution.directoryId
            val files = repository.listFiles(directoryId)
            val sb = StringBuilder()
            sb.appendLine("Dependency graph for directory:")
            sb.appendLine()

            // Only the first 50 listed files are examined, and each shows at most 10 imports. For
            // example, 13 imports print 10 lines and then "... and 3 more". Files that are not
            // found or have no imports are skipped, so the output can be just the header.
            for (file in files.take(50)) {
                val indexed = repository.fetchFileByPath(file.fullPath)
                if (indexed != null) {
                    val imports = repository.getImportsForFile(indexed.id)
                    if (imports.isNotEmpty()) {
                        sb.appendLine("${file.relativePath}:")
                        for (imp in imports.take(10)) {
                            sb.appendLine("  -> ${imp.importedName}")
                        }
                        if (imports.size > 10) {
                            sb.appendLine("  ... and ${imports.size - 10} more")
                        }
                    }
                }
            }
            return textResult(sb.toString())
        }
        is DirectoryResolution.NotRequested ->
            return textResult("Specify a directory or file to analyze dependencies.")
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }
}

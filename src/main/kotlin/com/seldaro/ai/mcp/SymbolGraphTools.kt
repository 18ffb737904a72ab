/*
 * Implements MCP tool handlers as extension functions on ToolDispatcherImpl that turn JSON
 * arguments into plain-text reports on indexed symbols, definitions, references, call graphs and
 * type hierarchies. Each handler follows the same path: read string arguments with stringOrNull,
 * return an errorResult for missing or badly formed input, optionally resolve a directory scope,
 * query the dispatcher's repository, and build the report with buildString before wrapping it in
 * textResult. The empty-result messages for symbol search, definition search and reference search
 * go through IndexStalenessNotice.decorate. Apart from the dispatcher's repository and helpers,
 * the handlers share no state, and each call is independent of the others.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.indexer.IndexStalenessNotice
import kotlinx.serialization.json.JsonObject

/**
 * Symbol-graph + identifier-reference tool implementations.
 */
suspend fun ToolDispatcherImpl.handleSearchSymbols(args: JsonObject?): ToolCallResult {
    val query = args?.stringOrNull("query")
    // An empty string is rejected the same way as a missing or non-string argument, because
    // isNullOrEmpty covers both cases.
    if (query.isNullOrEmpty()) {
        return errorResult("Error: 'query' required")
    }
    if (!IDENTIFIER_REGEX.matches(query)) {
        // Only the first 32 characters of the bad input are echoed back, so a very long query does
        // not inflate the error text.
        return errorResult("Error: 'query' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${query.take(32)}')")
    }
    val kind = args?.stringOrNull("kind")
    // NotFound returns from the whole handler from inside the when. NotRequested passes null as
    // the directory id to searchSymbols.
    val directoryId = when (val resolution = resolveDirectory(args?.stringOrNull("directory"))) {
        is DirectoryResolution.NotRequested -> null
        is DirectoryResolution.Resolved -> resolution.directoryId
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }
    val results = repository.searchSymbols(query, kind, directoryId)
    if (results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No symbols found matching '$query'"))
    }

    val text = buildString {
        appendLine("Found ${results.size} symbol(s) matching '$query':")
        appendLine()
        for (sym in results) {
            val lineRange = if (sym.endLine != null) {
                "lines ${sym.lineNumber ?: 0}-${sym.endLine}"
            } else {
                "line ${sym.lineNumber ?: 0}"
            }
            appendLine("  ${sym.kind} ${sym.name} ($lineRange)")
            appendLine("    File: ${sym.relativePath}")
            if (!sym.signature.isNullOrEmpty()) {
                appendLine("    Signature: ${sym.signature}")
            }
            appendLine()
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleGetContext(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) {
        return errorResult("Error: 'symbol' required")
    }
    val fileFilter = args?.stringOrNull("file")

    val text = buildString {
        appendLine("Context for '$symbol':")
        appendLine()

        // The optional file filter only changes which repository query supplies candidates. After
        // that, only the first returned chunk is used.
        val chunks = if (fileFilter != null) {
            repository.getChunkBySymbolNameAndFile(symbol, fileFilter)
        } else {
            repository.getChunkBySymbolName(symbol)
        }

        val chunk = chunks.firstOrNull()
        if (chunk == null) {
            appendLine("No definition found for '$symbol'")

            // This is the fallback when no definition exists: a plain text search lists at most 10
            // matching files. Unlike the later reference section, it adds no "more" line.
            val refs = repository.searchText(symbol)
            if (refs.isNotEmpty()) {
                appendLine()
                appendLine("Found in ${refs.size} file(s):")
                for (ref in refs.take(10)) {
                    appendLine("  ${ref.relativePath}")
                }
            }
            // return@buildString leaves only the builder lambda, so the "no definition" text is
            // still returned through textResult below.
            return@buildString
        }

        // The chunk stores only a fileId, so its file is found by walking every listed file and
        // fetching each record by full path until an id matches. The cost grows with the number of
        // indexed files. If nothing matches, the path shows as "unknown", and the empty full path
        // skips the imports section.
        val allFiles = repository.listFiles()
        val referencedFile = allFiles.firstOrNull { fl ->
            repository.fetchFileByPath(fl.fullPath)?.id == chunk.fileId
        }

        val fileRelPath = referencedFile?.relativePath ?: "unknown"
        val fileFullPath = referencedFile?.fullPath ?: ""

        appendLine("=== Definition ===")
        appendLine("File: $fileRelPath (lines ${chunk.startLine}-${chunk.endLine})")
        appendLine()

        // Chunk lines are numbered from startLine and padded to width 4. For example, a 3-line
        // chunk starting at 40 prints 40, 41 and 42.
        val chunkLines = chunk.content.lines()
        for (i in chunkLines.indices) {
            val lineNum = chunk.startLine + i
            appendLine("${lineNum.toString().padStart(4)} | ${chunkLines[i]}")
        }
        appendLine()

        if (fileFullPath.isNotEmpty()) {
            // The file record is fetched a second time only to get its id for the import lookup.
            val fileRec = repository.fetchFileByPath(fileFullPath)
            if (fileRec != null) {
                val imports = repository.getImportsForFile(fileRec.id)
                if (imports.isNotEmpty()) {
                    appendLine("=== Imports in $fileRelPath ===")
                    for (imp in imports) {
                        appendLine("  ${imp.importedName}")
                    }
                    appendLine()
                }
            }
        }

        val refs = repository.searchText(symbol)
        // References in the definition's own file are dropped. When fileFullPath is empty, only
        // references with an empty path would be dropped.
        val otherRefs = refs.filter { it.fullPath != fileFullPath }
        if (otherRefs.isNotEmpty()) {
            appendLine("=== Referenced in ${otherRefs.size} other file(s) ===")
            for (ref in otherRefs.take(10)) {
                appendLine("  ${ref.relativePath}")
            }
            // With 13 other files, 10 are listed, followed by "... and 3 more".
            if (otherRefs.size > 10) {
                appendLine("  ... and ${otherRefs.size - 10} more")
            }
            appendLine()
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleGetSymbolContext(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) {
        return errorResult("Error: 'symbol' required")
    }
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }

    // A missing context is reported as normal text, not as an error, and without the staleness
    // notice.
    val ctx = repository.getSymbolContext(symbol) ?: return textResult("No indexed context found for `$symbol`.")
    val text = buildString {
        appendLine("# Symbol context: `$symbol`")
        appendLine()

        val chunk = ctx.definitionChunk
        if (chunk != null) {
            appendLine("## Definition")
            // The em-dash path suffix is added only when the definition's file path is known.
            val pathSuffix = ctx.definitionFilePath?.let { " — $it" }.orEmpty()
            appendLine("lines ${chunk.startLine}-${chunk.endLine}$pathSuffix")
            appendLine()
            appendLine("```")
            appendLine(chunk.content)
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
            for (c in ctx.callers) {
                // Blank caller contexts are omitted. Other contexts are trimmed and cut to 120
                // characters before being shown in backticks.
                val sig = c.context.takeIf { !it.isNullOrBlank() }?.let { " — `${it.trim().take(120)}`" }.orEmpty()
                appendLine("- ${c.relativePath}:${c.lineNumber}$sig")
            }
        }
        appendLine()

        appendLine("## Calls:")
        if (ctx.callees.isEmpty()) {
            appendLine("_(no callees found)_")
        } else {
            for (c in ctx.callees) {
                appendLine("- ${c.kind} `${c.name}`")
            }
        }
        appendLine()

        appendLine("## Tested by:")
        if (ctx.tests.isEmpty()) {
            appendLine("_(no tests reference this symbol)_")
        } else {
            for (t in ctx.tests) {
                appendLine("- ${t.relativePath}")
            }
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleSearchDefinitions(args: JsonObject?): ToolCallResult {
    val name = args?.stringOrNull("name")
    if (name.isNullOrEmpty()) {
        return errorResult("Error: 'name' required")
    }
    val kind = args?.stringOrNull("kind")

    // No directory scope is passed here, unlike handleSearchSymbols.
    val allSymbols = repository.searchSymbols(name, kind)
    // Exact name matches are preferred, and all returned symbols are used only when none match
    // exactly. For example, results Foo and FooBar for "Foo" show only Foo, while FooBar alone is
    // shown as is.
    val filtered = allSymbols.filter { it.name == name }
    val results = if (filtered.isEmpty()) allSymbols else filtered

    if (results.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No definition found for '$name'"))
    }

    val text = buildString {
        appendLine("Definition(s) for '$name':")
        appendLine()
        for (sym in results) {
            appendLine("  ${sym.kind} ${sym.name}")
            append("    File: ${sym.relativePath}")
            val ln = sym.lineNumber
            if (ln != null) {
                append(":$ln")
            }
            appendLine()
            if (!sym.signature.isNullOrEmpty()) {
                appendLine("    ${sym.signature}")
            }
            appendLine()
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleFindReferences(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) {
        return errorResult("Error: 'symbol' required")
    }
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // The raw limit argument is passed through clampResultLimit before it is used for the cut-off
    // below.
    val limit = clampResultLimit(args?.intOrNull("limit"))
    val referenceResults = when (val resolution = resolveDirectory(args?.stringOrNull("directory"))) {
        is DirectoryResolution.NotRequested -> repository.findReferencesForSymbolName(symbol)
        is DirectoryResolution.Resolved -> repository.findReferencesForSymbolNameInDirectory(symbol, resolution.directoryId)
        is DirectoryResolution.NotFound -> return errorResult(resolution.refusalText())
    }

    if (referenceResults.isEmpty()) {
        return textResult(IndexStalenessNotice.decorate("No references found for '$symbol'"))
    }

    // For example, 250 references with limit 100 show 100 and set truncated. The file count covers
    // only those 100 shown references, not all 250.
    val capped = referenceResults.take(limit.toInt())
    val truncated = referenceResults.size > capped.size
    // Several references in one file count once, because the paths are collected into a set.
    val uniqueFiles = capped.map { it.relativePath }.toSet()

    val text = buildString {
        appendLine("Found ${capped.size} reference(s) to '$symbol' across ${uniqueFiles.size} file(s):")
        if (truncated) {
            appendLine("(truncated to $limit of ${referenceResults.size} total — raise 'limit' up to 1000 for more)")
        }
        appendLine()
        for (ref in capped) {
            appendLine("--- ${ref.relativePath}:${ref.lineNumber} ---")
            if (!ref.context.isNullOrEmpty()) {
                appendLine("  ${ref.context}")
            }
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleGetCallGraph(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) {
        return errorResult("Error: 'symbol' required")
    }
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // Direction defaults to "both". A value other than callers, callees or both produces only the
    // header.
    val direction = args?.stringOrNull("direction") ?: "both"

    val text = buildString {
        appendLine("Call graph for '$symbol':")
        appendLine()

        if (direction == "callers" || direction == "both") {
            val callers = repository.getCallersForSymbolName(symbol)
            appendLine("Callers (${callers.size}):")
            if (callers.isEmpty()) {
                appendLine("  (none found)")
            } else {
                for (c in callers) {
                    appendLine("  <- ${c.symbolName} (${c.relativePath}:${c.lineNumber})")
                    if (!c.signature.isNullOrEmpty()) {
                        appendLine("     ${c.signature}")
                    }
                }
            }
            appendLine()
        }

        if (direction == "callees" || direction == "both") {
            val symbols = repository.searchSymbols(symbol)
            // An exact name match is preferred over the first search hit, which may be a different
            // symbol.
            val candidate = symbols.firstOrNull { it.name == symbol } ?: symbols.firstOrNull()
            if (candidate == null) {
                appendLine("Callees: (symbol not found for callee lookup)")
                // Ending the builder here keeps the callers section already written above.
                return@buildString
            }
            // Without an indexed file or a matching symbol in it, the callee section is left out.
            val fRec = repository.fetchFileByPath(candidate.fullPath) ?: return@buildString
            // The symbol's id for the callee lookup comes from an exact-name search within the
            // candidate's file. If the candidate was a non-exact fallback, this search can find
            // nothing.
            val sidForLookup = repository.symbolsForFile(fRec.id).find { s -> s.name == symbol } ?: return@buildString
            val matchedSym = repository.getCalleesForSymbol(sidForLookup.id)

            appendLine("Callees (${matchedSym.size}):")
            if (matchedSym.isEmpty()) {
                appendLine("  (none found)")
            } else {
                for (c in matchedSym) {
                    // Callees are listed by line number only, with no file path.
                    appendLine("  -> ${c.symbolName} (line ${c.lineNumber})")
                }
            }
        }
    }
    return textResult(text)
}

suspend fun ToolDispatcherImpl.handleAnalyzeInheritance(args: JsonObject?): ToolCallResult {
    val symbol = args?.stringOrNull("symbol")
    if (symbol.isNullOrEmpty()) {
        return errorResult("Error: 'symbol' required")
    }
    if (!IDENTIFIER_REGEX.matches(symbol)) {
        return errorResult("Error: 'symbol' must match [A-Za-z_][A-Za-z0-9_]{0,127} (got: '${symbol.take(32)}')")
    }
    // Direction works as in handleGetCallGraph: "parents", "children" or the default "both". Any
    // other value leaves only the header.
    val direction = args?.stringOrNull("direction") ?: "both"

    val text = buildString {
        appendLine("Type hierarchy for '$symbol':")
        appendLine()

        if (direction == "parents" || direction == "both") {
            val parents = repository.getParentsOfType(symbol)
            appendLine("Parents/Supertypes (${parents.size}):")
            if (parents.isEmpty()) {
                appendLine("  (none found)")
            } else {
                for (p in parents) {
                    // Parent rows show only the relation kind and the parent name, with no file
                    // location.
                    appendLine("  ${p.relationKind} ${p.parentName}")
                }
            }
            appendLine()
        }

        if (direction == "children" || direction == "both") {
            val children = repository.getChildrenOfType(symbol)
            appendLine("Children/Subtypes (${children.size}):")
            if (children.isEmpty()) {
                appendLine("  (none found)")
            } else {
                for (c in children) {
                    appendLine("  ${c.relationKind} ${c.childKind} ${c.childName} (${c.relativePath}:${c.lineNumber ?: 0})")
                    if (!c.signature.isNullOrEmpty()) {
                        appendLine("    ${c.signature}")
                    }
                }
            }
        }
    }
    return textResult(text)
}

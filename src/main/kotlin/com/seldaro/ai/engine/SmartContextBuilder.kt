package com.seldaro.ai.engine

import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileImport
import com.seldaro.ai.model.Symbol
import com.seldaro.ai.model.SymbolSearchResult
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rule-based context builder for AI code completion.
 *
 * Uses indexed data (symbols, imports, call graph, type relations, cross-references)
 * to assemble the most relevant code snippets for the AI to see before completing code.
 *
 * Ranking heuristics:
 *  - Snippets from imported files: +0.3 boost
 *  - Snippets mentioning the symbol at the cursor: +0.2 boost
 *  - Type hierarchy (parent type signatures): high value
 *  - Called-function signatures: medium value
 *  - Test files: -0.1 penalty
 *  - Result trimmed to a snippet count and token budgets
 */
class SmartContextBuilder(
    private val repository: AppDataRepository
) {

    // ── Thread-safe recently-accessed-files LRU ────────────────────────────
    private val recentFiles = ArrayDeque<String>(MAX_RECENT_FILES)
    private val recentFilesMutex = Mutex()

    /**
     * Symbol-name → declaring-file-paths cache backing [findFilesDeclaringSymbol].
     * Captures results from `searchSymbols(...)` so every import-line lookup
     * during completion (Kotlin/Java/Python/JS/Rust import branches) doesn't
     * trigger a DB scan. Bounded LRU keyed by simple symbol name; entries are
     * file-path strings only, so memory is bounded by [SYMBOL_FILE_CACHE_MAX]
     * × average path-list length.
     */
    private val symbolFileCache = LinkedHashMap<String, List<String>>()
    private val symbolFileCacheMutex = Mutex()

    /** Record that a file was just accessed (opened/edited), for recency boosting. */
    suspend fun recordFileAccess(filePath: String) {
        // recordFileAccess also runs from buildContext, so the deque is guarded against concurrent
        // builds.
        recentFilesMutex.withLock {
            // Removing first means re-touching a path already in a full deque leaves 19 entries,
            // so nothing is evicted. Only a new path pushes out the oldest.
            recentFiles.remove(filePath) // move to back if already present
            if (recentFiles.size >= MAX_RECENT_FILES) recentFiles.removeFirst()
            recentFiles.addLast(filePath)
        }
    }

    /**
     * Snapshot of the tail of the recent-files LRU. Used by `reRankSnippets`.
     * Caller is responsible for ensuring the list is short (we cap to
     * [RECENT_FILES_TAIL] entries) so the per-snippet `in` lookup is O(small).
     */
    internal suspend fun recentFilesTailSnapshot(count: Int): Set<String> {
        recentFilesMutex.withLock {
            // The copy is made while the lock is held, so the caller reads a stable set after the
            // lock is released.
            return recentFiles.takeLast(count).toSet()
        }
    }

    /**
     * Build prioritized context for code completion at a given cursor position.
     *
     * Flow:
     *   1. Find enclosing symbol at cursor line in the current file
     *   2. Resolve imported definitions from other files (ranked 0.8)
     *   3. Find parent type signatures via type_relations (ranked 0.9)
     *   4. Find called-function signatures via call graph (ranked 0.7)
     *   5. Find cross-references for the enclosing symbol (ranked 0.5)
     *   6. Re-rank with import boost, cursor-symbol boost, test-file penalty
     *   7. Trim to budget and return top N snippets
     *
     * Token-budget-aware gather phase: each candidate's estimated tokens are
     * deducted from a running budget (starting at `maxTokenBudget`) as snippets
     * are accepted via [tryAccept]; once the remaining budget falls below
     * `minCandidateTokens`, the gather phase stops issuing lookups for further
     * tiers. Tiers gather in priority order so the highest-value snippets are
     * accepted first.
     *
     * @param filePath  Absolute path of the file being edited
     * @param cursorLine  1-based line number where the cursor is
     * @param prefix  Already-typed code before cursor (may be empty)
     * @param maxSnippets  Max number of final snippets to return
     * @param maxTokenBudget  Token budget for the gather phase and the final (~4 chars/token) trim
     * @param maxContextTokens  Total estimated-token budget (~3 chars/token) across all snippets (default 2048)
     * @param minCandidateTokens  Remaining-budget floor below which further gathering is skipped (default 200)
     */
    suspend fun buildContext(
        filePath: String,
        cursorLine: Int,
        prefix: String = "",
        maxSnippets: Int = 5,
        maxTokenBudget: Int = 256,
        maxContextTokens: Int = 2048,
        minCandidateTokens: Int = MIN_CANDIDATE_TOKENS_DEFAULT
    ): List<ContextSnippet> {
        // ── Resolve current file ───────────────────────────────────────────
        val currentFile = repository.fetchFileByPath(filePath) ?: return emptyList()
        val currentSymbols = repository.symbolsForFile(currentFile.id)

        // Candidates are kept in gather order; the final order comes from the re-rank and the
        // score sort in trimToBudget. The budget below is a one-element array so tryAccept and
        // acceptAll can lower it in place, and every phase sees the same running total.
        val candidates = mutableListOf<ContextSnippet>()
        // Token budget remaining across the whole gather phase. Once this drops
        // below the per-candidate floor we stop pulling more snippets rather
        // than overrunning the host model's budget downstream.
        val remainingBudget = intArrayOf(maxTokenBudget)

        // ── Phase 1: Enclosing symbol signature (1.0) ─────────────────────
        val enclosing = findEnclosingSymbol(currentSymbols, cursorLine)
        // The enclosing signature is always offered first. If maxTokenBudget is below
        // minCandidateTokens, tryAccept rejects everything and nothing is gathered. With the
        // defaults (256 and 200), accepting a first snippet that costs more than 56 tokens drops
        // the budget under the floor, so the later phases are skipped.
        if (enclosing?.signature != null) {
            tryAccept(
                remainingBudget, minCandidateTokens, candidates,
                ContextSnippet(
                    filePath = filePath,
                    content = enclosing.signature,
                    symbolName = enclosing.name,
                    relevanceScore = SCORE_ENCLOSING_SCOPE
                )
            )
        }

        // ── Phase 2: Imported definitions (0.8) ───────────────────────────
        val currentImports = repository.getImportsForFile(currentFile.id)
        // Each phase re-checks the floor before running its repository lookups, so an exhausted
        // budget also saves the queries, not only the snippets.
        if (remainingBudget[0] >= minCandidateTokens) {
            val importedSnippets = resolveImportedDefinitions(currentImports, filePath)
            acceptAll(remainingBudget, minCandidateTokens, candidates, importedSnippets)
        }

        // ── Phase 3: Parent type signatures (0.9) ─────────────────────────
        if (enclosing != null && remainingBudget[0] >= minCandidateTokens) {
            // The parent lookup uses the innermost class-like symbol around the cursor, not the
            // enclosing symbol itself, which may be a function inside that class.
            val enclosingClass = findEnclosingClass(currentSymbols, cursorLine)
            if (enclosingClass != null) {
                val parentSnippets = resolveParentTypeSignatures(enclosingClass.name, filePath)
                acceptAll(remainingBudget, minCandidateTokens, candidates, parentSnippets)
            }
        }

        // ── Phase 4: Called function signatures (0.7) ─────────────────────
        if (enclosing != null && remainingBudget[0] >= minCandidateTokens) {
            val calleeSnippets = resolveCalleeSignatures(enclosing, filePath)
            acceptAll(remainingBudget, minCandidateTokens, candidates, calleeSnippets)
        }

        // ── Phase 5: Cross references (0.5) ───────────────────────────────
        if (enclosing != null && remainingBudget[0] >= minCandidateTokens) {
            val crossRefSnippets = resolveCrossReferences(enclosing.name, filePath)
            acceptAll(remainingBudget, minCandidateTokens, candidates, crossRefSnippets)
        }

        // ── Phase 6: Resolve imports to actual files for boost ────────────
        val importedFilePaths = currentFile.content?.let { content ->
            resolveImportsToFiles(content, filePath).toHashSet()
        } ?: emptySet()
        // Record as recently-accessed for future context builds
        importedFilePaths.forEach { recordFileAccess(it) }

        // ── Phase 7: Re-rank ──────────────────────────────────────────────
        // Parse cursor symbol from prefix for cursor-symbol boosting
        val cursorSymbol = extractLastIdentifier(prefix)
        // This snapshot is taken after this build's imported files were recorded, so they can
        // count as recent here. Only the last RECENT_FILES_TAIL entries are used, and with more
        // imports than that, only the last few recorded get the recency boost.
        val recentSnapshot = recentFilesTailSnapshot(RECENT_FILES_TAIL)

        val reranked = reRankSnippets(candidates, filePath, importedFilePaths, cursorSymbol, recentSnapshot)

        // ── Phase 8: Trim and return ──────────────────────────────────────
        return trimToBudget(reranked, maxSnippets, maxTokenBudget, maxContextTokens)
    }

    /**
     * Build context for AI chat.
     * Extracts structural intelligence from the indexed file for the chat system prompt.
     * Does not resolve imported file contents (no multi-file reads at chat time).
     */
    suspend fun buildChatContext(filePath: String, selectedLines: IntRange?): ChatContext {
        val file = repository.fetchFileByPath(filePath)
        val fileName = filePath.substringAfterLast('/')
        // An unindexed file still gets a context: the language is guessed from the extension, and
        // every structural field is left empty.
        if (file == null) {
            return ChatContext(
                language = inferLanguageFromExtension(fileName),
                filename = fileName,
                scopeSymbolNames = emptyList(),
                selectedCode = null,
                availableImports = emptyList()
            )
        }

        val symbols = repository.symbolsForFile(file.id)
        val imports = repository.getImportsForFile(file.id)

        // Filter symbols to the selected region if lines are provided
        val relevantSymbols = if (selectedLines != null) {
            symbols.filter { sym ->
                val lineStart = sym.lineNumber ?: return@filter false
                val lineEnd = sym.endLine ?: lineStart
                lineStart <= selectedLines.last && lineEnd >= selectedLines.first
            }
        } else symbols

        // Extract selected code text
        val selectedCode = if (selectedLines != null && file.content != null) {
            extractLines(file.content, selectedLines)
        } else null

        return ChatContext(
            language = file.language ?: inferLanguageFromExtension(fileName),
            filename = fileName,
            scopeSymbolNames = relevantSymbols.map { it.name },
            selectedCode = selectedCode,
            availableImports = imports.map { it.importedName }
        )
    }

    // ══════════════════════════════════════════════════════════════════════
    // Private helpers
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Resolve import statements (Kotlin/Java, Python, JS/TS, Rust) to indexed
     * file paths via [findFilesDeclaringSymbol]. At most [MAX_RESOLVED_IMPORTS]
     * imports are resolved; duplicate paths are removed from the result.
     */
    private suspend fun resolveImportsToFiles(fileContent: String, currentFilePath: String): List<String> {
        val importLines = fileContent.lines().filter { line ->
            val trimmed = line.trimStart()
            trimmed.startsWith("import ") ||
            trimmed.startsWith("from ") ||
            trimmed.contains("require(") ||
            trimmed.startsWith("use ")
        }

        val resolved = mutableListOf<String>()
        for (line in importLines) {
            // The cap counts resolved entries before distinct(), so duplicate paths use up slots
            // and the result can hold fewer than MAX_RESOLVED_IMPORTS paths.
            if (resolved.size >= MAX_RESOLVED_IMPORTS) break
            val trimmed = line.trim()

            // ── Kotlin / Java: `import com.pkg.ClassName` ──────────────
            val kotlinMatch = Regex("""^import\s+([\w.]+)\s*;?$""").find(trimmed)
            // The pattern must match the whole trimmed line. Aliased imports ("import a.B as C")
            // and wildcard imports ("import a.*") skip this branch and fall through to the others.
            if (kotlinMatch != null) {
                val fqn = kotlinMatch.groupValues[1]
                val className = fqn.substringAfterLast('.')
                val fullPath = fqn.replace('.', '/')
                val candidatePath = "$fullPath.kt"
                val candidates = findFilesDeclaringSymbol(className)
                    .filter { it != currentFilePath }
                // Prefer a path matching the import's package path, else the first declaring file.
                val match = candidates.firstOrNull { it.endsWith(candidatePath) || it.contains(fullPath) }
                    ?: candidates.firstOrNull()
                // A line that resolves in one branch skips the rest. A line that matches a pattern
                // but resolves nothing is tried against the remaining patterns.
                if (match != null) { resolved.add(match); continue }
            }

            // ── Python: `from module import Name` ──────────────────────
            val pythonFromMatch = Regex("""^from\s+([\w.]+)\s+import\s+([\w,\s*]+)""").find(trimmed)
            if (pythonFromMatch != null) {
                // Only the first imported name is looked up: "from pkg.mod import A, B" resolves
                // A. Star imports are skipped, and parenthesised name lists do not match the
                // pattern.
                val importedNames = pythonFromMatch.groupValues[2].split(',').firstOrNull()?.trim().orEmpty()
                if (importedNames.isNotEmpty() && importedNames != "*") {
                    val declared = findFilesDeclaringSymbol(importedNames)
                    val match = declared.firstOrNull { it != currentFilePath }
                    if (match != null) { resolved.add(match); continue }
                }
            }

            // ── JavaScript / TypeScript: `require('module')` / `from 'module'` ──
            val jsRequireMatch = Regex("""require\(["']([\w./\-@]+)["']\)""").find(trimmed)
                ?: Regex("""from\s+["']([\w./\-@]+)["']""").find(trimmed)
            // "import X from './utils'" fails the Kotlin and Python patterns and is caught here by
            // the second pattern. The module name becomes "utils".
            if (jsRequireMatch != null) {
                val modulePath = jsRequireMatch.groupValues[1]
                // Try matching last path segment to a symbol/file
                val moduleName = modulePath.substringAfterLast('/')
                if (moduleName.isNotEmpty()) {
                    val declaredHits = findFilesDeclaringSymbol(moduleName)
                    val match = declaredHits.firstOrNull { it != currentFilePath }
                    if (match != null) { resolved.add(match); continue }
                }
            }

            // ── Rust: `use crate::module::Item` ────────────────────────
            val rustUseMatch = Regex("""^use\s+([\w:]+)""").find(trimmed)
            if (rustUseMatch != null) {
                val rustPath = rustUseMatch.groupValues[1]
                // "use crate::a::Item" gives "Item". A grouped "use a::{B, C}" captures only
                // "a::", so itemName is empty and the line is skipped.
                val itemName = rustPath.substringAfterLast(':')
                if (itemName.isNotEmpty()) {
                    val declaredHits = findFilesDeclaringSymbol(itemName)
                    val match = declaredHits.firstOrNull { it != currentFilePath }
                    if (match != null) { resolved.add(match); continue }
                }
            }
        }
        // distinct() keeps the first occurrence, so the result stays in import-line order.
        return resolved.distinct()
    }

    /**
     * Resolve a symbol name to the project-relative paths of files that declare
     * it. Cache-aside over [AppDataRepository.searchSymbols]: cached `List<String>`
     * entries hand-in directly, missed entries are populated from the symbol
     * search and trimmed to [SYMBOL_FILE_CACHE_MAX] in-flight.
     */
    internal suspend fun findFilesDeclaringSymbol(name: String): List<String> {
        // Blank names return before the cache is used, so they are neither cached nor searched.
        if (name.isBlank()) return emptyList()
        // The cache is checked and filled in two separate lock sections, so the repository search
        // runs without the mutex held. Two concurrent misses on the same name can both search, and
        // the later write replaces the earlier one.
        symbolFileCacheMutex.withLock {
            symbolFileCache[name]?.let {
                // The map keeps insertion order; re-inserting a hit moves it to the
                // end, giving LRU semantics.
                symbolFileCache.remove(name)
                symbolFileCache[name] = it
                return it
            }
        }
        // Empty results are cached as well, so a name with no declarations is not searched again
        // until it is evicted.
        val results = searchSymbolsExact(name)
        val paths = results.map { it.fullPath }.distinct()
        symbolFileCacheMutex.withLock {
            // Removing before inserting puts the entry at the end of the insertion order even if
            // another caller filled it while the lock was released.
            symbolFileCache.remove(name)
            symbolFileCache[name] = paths
            // The first key in insertion order is the least recently used, because both hits and
            // fills re-insert at the end.
            while (symbolFileCache.size > SYMBOL_FILE_CACHE_MAX) {
                val oldest = symbolFileCache.keys.first()
                symbolFileCache.remove(oldest)
            }
        }
        return paths
    }

    /** Search symbols with an exact name match (uses repository's search). */
    private suspend fun searchSymbolsExact(name: String, kind: String? = null): List<SymbolSearchResult> {
        if (name.isBlank()) return emptyList()
        // The exact-name filter applies only to the at most SYMBOL_SEARCH_HARD_CAP results the
        // search returns. An exact match outside that window is not seen.
        return repository.searchSymbols(
            query = name,
            kind = kind,
            directoryId = null,
            limit = SYMBOL_SEARCH_HARD_CAP.toLong()
        ).filter { it.name == name }
    }

    /** Find the symbol enclosing the cursor line (smallest span). */
    private fun findEnclosingSymbol(symbols: List<Symbol>, cursorLine: Int): Symbol? {
        // The smallest line span wins, so a function beats the class that contains it. A symbol
        // without endLine spans only its start line, and symbols without lineNumber are never
        // candidates. Ties keep the earlier symbol in the list.
        return symbols
            .filter { sym ->
                val lineStart = sym.lineNumber ?: return@filter false
                val lineEnd = sym.endLine ?: lineStart
                lineStart <= cursorLine && cursorLine <= lineEnd
            }
            .minByOrNull { sym ->
                val lineStart = sym.lineNumber ?: 0
                val lineEnd = sym.endLine ?: lineStart
                lineEnd - lineStart
            }
    }

    /** Find a class-like enclosing symbol at the cursor line. */
    private fun findEnclosingClass(symbols: List<Symbol>, cursorLine: Int): Symbol? {
        return symbols
            .filter { sym ->
                if (sym.kind !in CLASS_LIKE_KINDS) return@filter false
                val lineStart = sym.lineNumber ?: return@filter false
                val lineEnd = sym.endLine ?: lineStart
                lineStart <= cursorLine && cursorLine <= lineEnd
            }
            .minByOrNull { sym ->
                val lineStart = sym.lineNumber ?: 0
                val lineEnd = sym.endLine ?: lineStart
                lineEnd - lineStart
            }
    }

    /** Resolve imported symbols to their definition signatures in other indexed files. */
    private suspend fun resolveImportedDefinitions(
        imports: List<FileImport>,
        currentFilePath: String
    ): List<ContextSnippet> {
        val snippets = mutableListOf<ContextSnippet>()
        for (imp in imports) {
            // Extract simple symbol name from potentially dotted import path
            val simpleName = imp.importedName.substringAfterLast('.')
            // Only the first search hit is considered. If that hit is in the current file, the
            // import yields no snippet even when other files declare the same name.
            val resolved = searchSymbolsExact(simpleName).firstOrNull()
            if (resolved != null && resolved.fullPath != currentFilePath) {
                val sig = resolved.signature ?: "// ${resolved.kind} ${resolved.name}"
                snippets.add(
                    ContextSnippet(
                        filePath = resolved.fullPath,
                        content = sig,
                        symbolName = resolved.name,
                        relevanceScore = SCORE_IMPORTED_DEFINITION
                    )
                )
            }
        }
        return snippets
    }

    /** Get parent type signatures from the type relations. */
    private suspend fun resolveParentTypeSignatures(
        className: String,
        currentFilePath: String
    ): List<ContextSnippet> {
        val relations = repository.getParentsOfType(className)
        val snippets = mutableListOf<ContextSnippet>()
        for (rel in relations) {
            // Look for the parent type definition in the index
            val parentName = rel.parentName
            // An indexed chunk is preferred because its first lines give the full declaration
            // header. The symbol search is used only when no chunk exists.
            val chunk = repository.getChunkBySymbolName(parentName).firstOrNull()
            if (chunk != null) {
                val sig = extractSignatureFromChunk(chunk)
                snippets.add(
                    ContextSnippet(
                        filePath = rel.filePath ?: currentFilePath,
                        content = sig,
                        symbolName = rel.parentName,
                        relevanceScore = SCORE_PARENT_TYPE
                    )
                )
            } else {
                val resolved = searchSymbolsExact(parentName).firstOrNull()
                if (resolved != null) {
                    val sig = resolved.signature ?: "// ${resolved.kind} ${resolved.name}"
                    snippets.add(
                        ContextSnippet(
                            filePath = resolved.fullPath,
                            content = sig,
                            symbolName = resolved.name,
                            relevanceScore = SCORE_PARENT_TYPE
                        )
                    )
                }
            }
        }
        return snippets
    }

    /** Get called function signatures for an enclosing symbol via call graph. */
    private suspend fun resolveCalleeSignatures(
        callerSymbol: Symbol,
        currentFilePath: String
    ): List<ContextSnippet> {
        val callees = repository.getCalleesForSymbol(callerSymbol.id)
        val snippets = mutableListOf<ContextSnippet>()

        // Deduplicate by callee name
        val seen = mutableSetOf<String>()
        for (callee in callees) {
            // The dedup is by name, so overloads and repeated calls collapse to the first callee
            // seen. A callee with a stored signature is kept even when it lives in the current
            // file. The search fallback excludes the current file.
            if (!seen.add(callee.symbolName)) continue
            if (callee.signature != null) {
                snippets.add(
                    ContextSnippet(
                        filePath = callee.filePath,
                        content = callee.signature,
                        symbolName = callee.symbolName,
                        relevanceScore = SCORE_CALLED_FUNCTION
                    )
                )
            } else {
                val resolved = searchSymbolsExact(callee.symbolName).firstOrNull()
                if (resolved != null && resolved.fullPath != currentFilePath) {
                    val sig = resolved.signature ?: "// ${resolved.kind} ${resolved.name}"
                    snippets.add(
                        ContextSnippet(
                            filePath = resolved.fullPath,
                            content = sig,
                            symbolName = resolved.name,
                            relevanceScore = SCORE_CALLED_FUNCTION
                        )
                    )
                }
            }
        }
        return snippets
    }

    /** Find other files that reference the same symbol (cross-referencing). */
    private suspend fun resolveCrossReferences(
        symbolName: String,
        currentFilePath: String
    ): List<ContextSnippet> {
        val refs = repository.findReferencesForSymbolName(symbolName)
        val snippets = mutableListOf<ContextSnippet>()
        for (ref in refs) {
            if (ref.filePath == currentFilePath) continue
            // Use the context field as snippet content
            val ctx = ref.context
            if (ctx != null) {
                snippets.add(
                    ContextSnippet(
                        filePath = ref.filePath,
                        content = ctx.trim(),
                        symbolName = ref.symbolName,
                        relevanceScore = SCORE_CROSS_REFERENCE
                    )
                )
            }
            // The cap counts added snippets only. References without context, or from the current
            // file, do not use up the MAX_CROSS_REFERENCES slots.
            if (snippets.size >= MAX_CROSS_REFERENCES) break
        }
        return snippets
    }

    /**
     * Re-rank snippets with heuristic boosts and penalties.
     *
     *  - Imported file symbols: +0.3
     *  - Snippet mentions the cursor symbol: +0.2
     *  - Test/spec file: -0.1
     *  - Same directory as current file: +0.25
     *  - Recently-accessed file (LRU tail): +0.15
     */
    private fun reRankSnippets(
        candidates: List<ContextSnippet>,
        currentFilePath: String,
        importedFilePaths: Set<String>,
        cursorSymbol: String?,
        recentSnapshot: Set<String>
    ): List<ContextSnippet> {
        val currentDir = currentFilePath.substringBeforeLast('/')
        return candidates.map { snippet ->
            var scoreDelta = 0.0f

            // Imported file boost
            if (importedFilePaths.contains(snippet.filePath)) scoreDelta += BOOST_IMPORTED_FILE

            // Cursor symbol: check if the identifier at the cursor appears in the snippet
            if (!cursorSymbol.isNullOrBlank() && snippet.content.contains(cursorSymbol)) {
                scoreDelta += BOOST_CURSOR_SYMBOL
            }

            // Test file penalty
            if (isTestFile(snippet.filePath)) scoreDelta -= PENALTY_TEST_FILE

            // Same-directory boost
            val snippetDir = snippet.filePath.substringBeforeLast('/')
            // This compares the text before the last '/', not a declared package. Two files count
            // as "same package" only when they sit in the same directory.
            if (snippetDir == currentDir) scoreDelta += BOOST_SAME_PACKAGE

            // Recency boost
            if (recentSnapshot.contains(snippet.filePath)) scoreDelta += BOOST_RECENT_FILE

            if (scoreDelta == 0.0f) snippet
            else snippet.copy(
                relevanceScore = (snippet.relevanceScore + scoreDelta).coerceAtMost(1.0f)
            )
        }
    }

    /**
     * Deduplicate, sort by score, cap at maxSnippets, and enforce both token budgets.
     *
     * Normalizes by group key: each (filePath, symbolName) pair appears at most once.
     * After deduplication, a snippet is kept only if it fits both [maxTokenBudget]
     * (characters/4 estimate) and [maxContextTokens] (characters/3 estimate);
     * snippets that don't fit are skipped.
     */
    private fun trimToBudget(
        candidates: List<ContextSnippet>,
        maxSnippets: Int,
        maxTokenBudget: Int,          // legacy token budget (~4 chars per token)
        maxContextTokens: Int = 2048  // context token budget (~3 chars per token)
    ): List<ContextSnippet> {
        // Deduplicate by (filePath, symbolName) — keep highest score per key
        val deduped = candidates
            .groupBy { it.filePath to it.symbolName }
            .map { (_, group) -> group.maxBy { it.relevanceScore } }
            .sortedByDescending { it.relevanceScore }

        val result = mutableListOf<ContextSnippet>()
        var legacyBudgetRemaining = maxTokenBudget
        var contextBudgetRemaining = maxContextTokens

        // These budgets are separate from the TokenEstimator budget used while gathering, so a
        // snippet accepted then can still be dropped here.
        for (snippet in deduped) {
            if (result.size >= maxSnippets) break

            // Both estimates round up. A 100-char snippet costs (100+3)/4 = 25 legacy tokens and
            // (100+2)/3 = 34 context tokens. At the defaults (256 and 2048), the legacy budget of
            // about 1024 chars binds first.
            val legacyTokens = estimateTokens(snippet.content)
            val contextTokens = estimateContextTokens(snippet.content)

            // Hard budget enforcement: accept only if the snippet fits both budgets.
            if (legacyTokens <= legacyBudgetRemaining && contextTokens <= contextBudgetRemaining) {
                legacyBudgetRemaining -= legacyTokens
                contextBudgetRemaining -= contextTokens
                // A snippet that does not fit is skipped rather than ending the loop, so smaller,
                // lower-scored snippets after it can still fill the remaining budget.
                result.add(snippet)
            }
        }
        return result
    }

    /** Extract a clean signature string from a CodeChunk. */
    private fun extractSignatureFromChunk(chunk: CodeChunk): String {
        val lines = chunk.content.lines()
        if (lines.isEmpty()) return chunk.content
        val sb = StringBuilder()
        for (line in lines) {
            sb.append(line).append('\n')
            val trimmed = line.trimEnd()
            // The first line ending in '{', ';' or ')' ends the signature, and that line is
            // included. "class A(\n  val x: Int\n) : B {\n ..." keeps its first three lines. If no
            // line ends that way, the whole chunk is kept.
            if (trimmed.endsWith("{") || trimmed.endsWith(";") || trimmed.endsWith(")")) break
        }
        return sb.toString().trimEnd()
    }

    /** Extract lines from a file content string by 1-based line range. */
    private fun extractLines(content: String, range: IntRange): String {
        val lines = content.lines()
        val startIdx = (range.first - 1).coerceIn(0, lines.lastIndex)
        val endIdx = (range.last - 1).coerceIn(0, lines.lastIndex)
        return lines.subList(startIdx, endIdx + 1).joinToString("\n")
    }

    /**
     * Token-budget-aware candidate acceptance helper. Estimates the token cost of
     * a candidate via [TokenEstimator.estimate]; if it fits within
     * `remainingBudget[0]`, appends it to [candidates] and decrements the budget
     * in place. Returns true if accepted, false if the gather phase should stop.
     */
    private fun tryAccept(
        remainingBudget: IntArray,
        minCandidateTokens: Int,
        candidates: MutableList<ContextSnippet>,
        snippet: ContextSnippet
    ): Boolean {
        // Once the budget falls below the floor, every later candidate is refused without being
        // estimated.
        if (remainingBudget[0] < minCandidateTokens) return false
        val tokens = TokenEstimator.estimate(snippet.content)
        if (tokens <= remainingBudget[0]) {
            candidates.add(snippet)
            remainingBudget[0] -= tokens
            return true
        }
        // Over budget — try to trim the snippet so it fits in the remaining budget.
        if (remainingBudget[0] >= minCandidateTokens) {
            // Rather than being dropped, an over-budget candidate is cut to fit whatever budget is
            // left. A blank result is refused, because it would cost tokens and carry nothing.
            val trimmed = trimContentToTokens(snippet.content, remainingBudget[0])
            if (trimmed.isNotBlank()) {
                val trimmedTokens = TokenEstimator.estimate(trimmed)
                if (trimmedTokens <= remainingBudget[0]) {
                    candidates.add(snippet.copy(content = trimmed))
                    remainingBudget[0] -= trimmedTokens
                    // The logged figure is the budget left after this snippet's tokens were taken
                    // off.
                    Logger.d(
                        LOG_TAG,
                        "Trimmed candidate ${snippet.symbolName} to fit token budget " +
                            "($trimmedTokens/${remainingBudget[0]} remaining)"
                    )
                    return true
                }
            }
        }
        return false
    }

    /**
     * Token-budget-aware batch acceptance. Walks [batch] in order through
     * [tryAccept]; stops the entire gather phase as soon as a candidate fails to
     * fit, logging `"Token budget exhausted before snippet X"`. Returns nothing;
     * caller passes the same [remainingBudget] to subsequent batches so the
     * budget decays across all phases.
     */
    private fun acceptAll(
        remainingBudget: IntArray,
        minCandidateTokens: Int,
        candidates: MutableList<ContextSnippet>,
        batch: List<ContextSnippet>
    ) {
        for (snippet in batch) {
            // A false return ends only this batch. Later phases still run their own floor check on
            // the remaining budget.
            if (!tryAccept(remainingBudget, minCandidateTokens, candidates, snippet)) {
                Logger.d(
                    LOG_TAG,
                    "Token budget exhausted before snippet ${snippet.symbolName}; " +
                        "stopping gather phase (${remainingBudget[0]} tokens left, min=$minCandidateTokens)"
                )
                return
            }
        }
    }

    /**
     * Trim content to fit within [budget] estimated tokens.
     * Used to salvage a candidate that's slightly over budget rather than dropping
     * it entirely.
     */
    private fun trimContentToTokens(content: String, budget: Int): String {
        if (budget <= 0 || content.isEmpty()) return ""
        if (TokenEstimator.estimate(content) <= budget) return content
        // Keep whole lines from the top — preserves readable structure.
        val lines = content.lines()
        if (lines.size > 1) {
            // Whole-line prefixes are tried from longest to shortest, so the first one that fits
            // is the longest one.
            for (i in lines.size downTo 1) {
                val candidate = lines.subList(0, i).joinToString("\n")
                if (TokenEstimator.estimate(candidate) <= budget) return candidate
            }
        }
        // Single line still too long — binary-search the longest fitting prefix.
        var lo = 0
        var hi = content.length
        var best = ""
        // This search relies on the estimate growing with prefix length. It returns "" when even
        // the shortest non-empty prefix is over budget. When the first line alone is too long, the
        // result stays inside that line.
        while (lo <= hi) {
            // The unsigned shift halves the sum without the sign going negative if lo + hi
            // overflows Int.
            val mid = (lo + hi) ushr 1
            val candidate = content.substring(0, mid)
            if (TokenEstimator.estimate(candidate) <= budget) {
                best = candidate
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return best
    }

    /** Estimate token count (~4 chars per token). */
    private fun estimateTokens(text: String): Int = (text.length + 3) / 4

    /** Estimate context token count (~3 chars per token). */
    private fun estimateContextTokens(text: String): Int = (text.length + 2) / 3

    /** Check whether a file path looks like a test file. */
    private fun isTestFile(filePath: String): Boolean {
        // The path substring checks run on the lowercased path. The regex runs on the original
        // path and is case-sensitive.
        val lower = filePath.lowercase()
        return lower.contains("/test/") ||
               lower.contains("/tests/") ||
               lower.contains("/spec/") ||
               lower.contains("/specs/") ||
               lower.contains("test.") ||
               lower.contains("spec.") ||
               lower.contains("Test.") ||
               Regex("""(Test|Tests|Spec)\.\w+$""").containsMatchIn(filePath)
    }

    /** Extract the last identifier from a code prefix (for cursor-symbol boosting). */
    private fun extractLastIdentifier(text: String): String? {
        if (text.isBlank()) return null
        // Match the last word-like token
        val match = Regex("""\w+""").findAll(text).lastOrNull()
        // \w includes digits, so the last token can be a number: "foo.bar(42" gives "42", while
        // "val x = repo.fetch" gives "fetch".
        return match?.value
    }

    /** Infer language from file extension. */
    private fun inferLanguageFromExtension(filename: String): String? {
        // A name without a '.' gives "", which has no entry, so the result is null.
        val ext = filename.substringAfterLast('.', "").lowercase()
        return EXTENSION_TO_LANGUAGE[ext]
    }

    companion object {
        // ── Score constants ──────────────────────────────────────────────
        const val SCORE_ENCLOSING_SCOPE = 1.0f
        const val SCORE_PARENT_TYPE = 0.9f
        const val SCORE_IMPORTED_DEFINITION = 0.8f
        const val SCORE_CALLED_FUNCTION = 0.7f
        const val SCORE_CROSS_REFERENCE = 0.5f

        // ── Boosts / penalties ───────────────────────────────────────────
        const val BOOST_IMPORTED_FILE = 0.3f
        const val BOOST_CURSOR_SYMBOL = 0.2f
        const val PENALTY_TEST_FILE = 0.1f
        const val BOOST_SAME_PACKAGE = 0.25f
        const val BOOST_RECENT_FILE = 0.15f

        // ── Limits ───────────────────────────────────────────────────────
        private const val MAX_CROSS_REFERENCES = 3
        const val MAX_RECENT_FILES = 20
        /**
         * Only the last five of the up-to-twenty recent files count for the boost, which keeps the
         * per-snippet lookup small.
         */
        private const val RECENT_FILES_TAIL = 5

        // Max number of import lines resolved to files in resolveImportsToFiles.
        private const val MAX_RESOLVED_IMPORTS = 10

        // Default remaining-budget floor for the gather phase.
        const val MIN_CANDIDATE_TOKENS_DEFAULT = 200

        // LRU bound for [symbolFileCache]. Eviction removes the oldest entry of
        // the insertion-ordered map; hits are re-inserted in `findFilesDeclaringSymbol`.
        private const val SYMBOL_FILE_CACHE_MAX = 256

        // Upper bound on `searchSymbols` result count per lookup. The cache
        // stores the deduped file-path list, so this is only exercised once
        // per cache miss.
        private const val SYMBOL_SEARCH_HARD_CAP = 200

        private const val LOG_TAG = "SmartContextBuilder"

        // ── Kind constants ───────────────────────────────────────────────
        /** Symbol kinds that define a class-like scope. */
        private val CLASS_LIKE_KINDS = setOf(
            "class", "interface", "object", "enum", "struct", "protocol", "trait", "abstract_class"
        )

        /** File extension → language name mapping for chat context. */
        private val EXTENSION_TO_LANGUAGE = mapOf(
            "kt" to "kotlin", "kts" to "kotlin",
            "java" to "java",
            "swift" to "swift",
            "py" to "python",
            "js" to "javascript",
            "ts" to "typescript",
            "tsx" to "typescript", "jsx" to "javascript",
            "rs" to "rust",
            "go" to "go",
            "rb" to "ruby",
            "c" to "c",
            "cpp" to "cpp", "h" to "c", "hpp" to "cpp",
            "cs" to "csharp",
            "dart" to "dart",
            "m" to "objective-c", "mm" to "objective-c"
        )
    }
}

/*
 * Assembles a markdown context pack for a free-text query from four sources in a fixed order:
 * symbol matches with their code chunks, text matches with one snippet line each, semantic-search
 * hits not already listed, and the project's git diff. Each source is optional and is skipped when
 * it is empty or unavailable. The query's terms drive the first two sources, while the raw query
 * goes to semantic search. The collected sections then pass through fit, which keeps them whole
 * and in order and cuts the first one that no longer fits the character budget derived from the
 * token budget.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.SemanticSearch
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.ProcessRunner

/**
 * Builds a Project Context Pack: one markdown block that grounds a task in the local index —
 * the matching symbols (with their code when [buildPack]'s `allowFullContents` is set), the files
 * whose text matches, the code [semanticSearch] relates to the query, and the project's
 * uncommitted diff — cut to a token budget.
 */
class ContextPackService(
    private val repository: AppDataRepository,
    private val processRunner: ProcessRunner? = null,
    private val semanticSearch: SemanticSearch? = null,
) {
    /**
     * The pack for [query] within [scope], at most about [tokenBudget] tokens (4 characters a
     * token). [includeDiff] adds `git diff` of a single-project scope.
     */
    suspend fun buildPack(
        query: String,
        scope: PackScope = PackScope.AllProjects,
        tokenBudget: Int = DEFAULT_TOKEN_BUDGET,
        includeDiff: Boolean = true,
        allowFullContents: Boolean = true,
    ): String {
        // AllProjects resolves to null, which every later query treats as no directory filter. A
        // named or numbered scope that resolves to nothing stops here rather than widening to all
        // projects.
        val directory = resolve(scope)
        if (scope !is PackScope.AllProjects && directory == null) {
            return "No context found: no indexed project matches $scope."
        }
        // Terms are runs of letters, digits and underscores of three or more characters,
        // deduplicated case-sensitively and capped at eight. For example, "fix the AuthToken
        // refresh" gives fix, the, AuthToken and refresh. A query of only short words gives no
        // terms, so the symbol and file sections stay empty.
        val terms = query.split(Regex("[^A-Za-z0-9_]+")).filter { it.length >= 3 }.distinct().take(MAX_TERMS)
        val sections = mutableListOf<String>()

        // Up to 10 symbols are fetched per term. A symbol found by several terms is kept once,
        // keyed by name, path and line, and at most 20 survive.
        val symbols = terms.flatMap { repository.searchSymbols(it, directoryId = directory?.id, limit = SYMBOLS_PER_TERM.toLong()) }
            .distinctBy { Triple(it.name, it.fullPath, it.lineNumber) }
            .take(MAX_SYMBOLS)
        if (symbols.isNotEmpty()) {
            sections += buildString {
                appendLine("## Symbols")
                for (s in symbols) {
                    // A symbol without a line number shows a question mark in its place.
                    appendLine("- ${s.kind} `${s.name}` — ${s.relativePath}:${s.lineNumber ?: "?"}${s.signature?.let { " `$it`" } ?: ""}")
                }
            }
            if (allowFullContents) {
                // Only the first five symbols get code, each from the first chunk stored for that
                // name in that file. A symbol with no chunk is skipped silently.
                for (s in symbols.take(MAX_BODIES)) {
                    val chunk = repository.getChunkBySymbolNameAndFile(s.name, s.fullPath).firstOrNull() ?: continue
                    sections += "### ${s.relativePath}:${chunk.startLine}-${chunk.endLine} (${s.name})\n```\n${chunk.content.trim()}\n```\n"
                }
            }
        }

        // Files are deduplicated by full path, so a file matched by several terms is listed once,
        // with at most 15 in all.
        val hits = terms.flatMap { repository.searchText(it, directoryId = directory?.id, limit = FILES_PER_TERM.toLong()) }
            .distinctBy { it.fullPath }
            .take(MAX_FILES)
        if (hits.isNotEmpty()) {
            sections += buildString {
                appendLine("## Matching files")
                for (hit in hits) {
                    appendLine("- ${hit.relativePath}")
                    snippet(hit.content, terms)?.let { appendLine("  > $it") }
                }
            }
        }

        // Without a semantic search this section is empty. Files already shown under matching
        // files are dropped so that no path is listed twice.
        val related = semanticSearch?.hybridSearch(query, directory?.id, MAX_FILES)?.results.orEmpty()
            .filter { r -> hits.none { it.fullPath == r.fullPath } }
        if (related.isNotEmpty()) {
            sections += buildString {
                appendLine("## Related code")
                for (r in related) appendLine("- ${r.relativePath}${r.startLine?.let { ":$it-${r.endLine}" } ?: ""}")
            }
        }

        // The diff needs one resolved project, so an all-projects pack never has one.
        if (includeDiff && directory != null) {
            diff(directory)?.let { sections += "## Uncommitted changes\n```diff\n$it\n```\n" }
        }

        // The header is built first but is only used when there is a section. It counts against
        // the budget because fit starts from it.
        val header = "# Context Pack: $query\n" + (directory?.let { "Project: ${it.name} (${it.path})\n" } ?: "")
        if (sections.isEmpty()) return "No context found for: $query"
        // With the default budget of 8000 tokens, the pack is cut at about 32000 characters.
        return fit(header, sections, tokenBudget * CHARS_PER_TOKEN)
    }

    /**
     * A project given by name or path is looked up by exact path first, then by the first
     * directory whose name matches ignoring case.
     */
    private suspend fun resolve(scope: PackScope): IndexedDirectory? = when (scope) {
        PackScope.AllProjects -> null
        is PackScope.ProjectId -> repository.fetchDirectoryById(scope.directoryId)
        is PackScope.Project -> repository.fetchDirectoryByPath(scope.nameOrPath)
            ?: repository.fetchAllDirectories().firstOrNull { it.name.equals(scope.nameOrPath, ignoreCase = true) }
    }

    private suspend fun diff(directory: IndexedDirectory): String? {
        // No runner, or a runner that reports it is unsupported here, means no diff section rather
        // than an error.
        val runner = processRunner?.takeIf { it.isSupported } ?: return null
        // Any exception from the run is turned into null.
        val result = runCatching { runner.execute(listOf("git", "diff"), workingDir = directory.path, timeoutMs = 15_000) }.getOrNull()
        // A non-zero exit or blank output also yields null, so a clean working tree adds no
        // section.
        return result?.takeIf { it.exitCode == 0 }?.stdout?.trim()?.takeIf { it.isNotEmpty() }
    }

    /** The line holding the first term found, trimmed. */
    private fun snippet(content: String, terms: List<String>): String? {
        // Matching ignores case and stops at the first line containing any term; at most 200
        // characters are kept after trimming.
        val line = content.lineSequence().firstOrNull { l -> terms.any { l.contains(it, ignoreCase = true) } } ?: return null
        return line.trim().take(SNIPPET_CHARS)
    }

    /** Whole sections in order until the budget is spent; the first one that overflows is cut. */
    private fun fit(header: String, sections: List<String>, maxChars: Int): String {
        val out = StringBuilder(header)
        for (section in sections) {
            // Room is measured before the separator newline, and the truncation note is added
            // after the cut, so the result can pass maxChars by those few characters. Example:
            // with maxChars 100 and a 30-character header, a 50-character section fits (room 70)
            // and leaves 81; a following 40-character section then sees room 19 and is cut to 19
            // characters plus the note.
            val room = maxChars - out.length
            if (room <= 0) break
            out.append('\n')
            if (section.length <= room) out.append(section) else { out.append(section.take(room)).append("\n…(truncated to budget)"); break }
        }
        return out.toString()
    }

    /**
     * The per-term and total caps bound each section before the budget is applied.
     */
    companion object {
        const val DEFAULT_TOKEN_BUDGET = 8000
        private const val CHARS_PER_TOKEN = 4
        private const val MAX_TERMS = 8
        private const val SYMBOLS_PER_TERM = 10
        private const val MAX_SYMBOLS = 20
        private const val MAX_BODIES = 5
        private const val FILES_PER_TERM = 10
        private const val MAX_FILES = 15
        private const val SNIPPET_CHARS = 200
    }
}

/*
 * Serves MCP resource listings and reads: three fixed URIs and two URI templates. readResource
 * dispatches on the URI to the overview renderer, the context store registry, the indexed-file
 * lookup or a git run. Lookups that find nothing come back as ResourceContent with error set. The
 * session and knowledge resources call contextStoreViewer on every read, so each caller sees its
 * own store.
 */
package com.seldaro.ai.mcp

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.ProcessRunner

/**
 * The program's own MCP resources: the index overview, the caller's session context store, an
 * indexed file by path and the working-tree diff of an indexed directory. The context store is
 * the one [contextStoreViewer] names for the current caller.
 */
class McpResourceProviderImpl(
    private val db: AppDataRepository,
    private val processRunner: ProcessRunner,
    private val contextStoreRegistry: ContextStoreRegistry,
    private val contextStoreViewer: () -> ContextStoreKey = { ContextStoreKey.Local },
) : McpResourceProvider {

    override suspend fun listResources(): List<McpResource> = listOf(
        McpResource(OVERVIEW_URI, "Project overview", "Indexed directories with file, symbol and language counts", "text/markdown"),
        McpResource(SESSION_URI, "Session context", "Context entries stored in this session", "text/markdown"),
        McpResource(KNOWLEDGE_URI, "Knowledge export", "The session's context entries, entities and relations", "text/markdown"),
    )

    override suspend fun listResourceTemplates(): List<McpResourceTemplate> = listOf(
        McpResourceTemplate("$FILE_PREFIX{path}", "Indexed file", "Content of an indexed file by its full path"),
        McpResourceTemplate("$GIT_PREFIX{directoryId}/diff", "Working-tree diff", "git diff of an indexed directory", "text/x-diff"),
    )

    override suspend fun readResource(uri: String): ResourceContent = when {
        uri == OVERVIEW_URI -> ResourceContent(uri, "text/markdown", text = overview())
        uri == SESSION_URI -> ResourceContent(uri, "text/markdown", text = contextStoreRegistry.renderSessionContext(contextStoreViewer()))
        uri == KNOWLEDGE_URI -> ResourceContent(uri, "text/markdown", text = contextStoreRegistry.storeFor(contextStoreViewer()).exportMarkdown())
        // The rest of the URI is decoded, so a path sent percent-encoded, as encodeUriComponent
        // produces it, resolves to the stored full path.
        uri.startsWith(FILE_PREFIX) -> readFile(uri, decodeUriComponent(uri.removePrefix(FILE_PREFIX)))
        uri.startsWith(GIT_PREFIX) && uri.endsWith("/diff") -> diff(uri, uri.removePrefix(GIT_PREFIX).removeSuffix("/diff").toLongOrNull())
        else -> ResourceContent(uri, error = "Unknown resource: $uri")
    }

    private suspend fun overview(): String {
        val overview = db.getProjectOverview()
        return buildString {
            appendLine("# Project overview")
            appendLine()
            appendLine("${overview.directories.size} directories, ${overview.totalFiles} files, ${overview.totalSymbols} symbols")
            for (dir in overview.directories) {
                appendLine()
                appendLine("## ${dir.name}")
                appendLine("Path: ${dir.path}")
                // A directory that was never indexed shows "never" instead of a timestamp.
                appendLine("Files: ${dir.fileCount}, symbols: ${dir.symbolCount}, last indexed: ${dir.lastIndexed ?: "never"}")
                if (dir.languageCounts.isNotEmpty()) {
                    // Languages are listed with the most files first, for example "Kotlin (40),
                    // Java (3)".
                    appendLine("Languages: " + dir.languageCounts.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key} (${it.value})" })
                }
            }
        }
    }

    private suspend fun readFile(uri: String, path: String): ResourceContent {
        val file = db.fetchFileByPath(path) ?: return ResourceContent(uri, error = "Not an indexed file: $path")
        // An indexed file with no stored content reads as empty text, not as an error.
        return ResourceContent(uri, text = file.content ?: "")
    }

    private suspend fun diff(uri: String, directoryId: Long?): ResourceContent {
        val dir = directoryId?.let { db.fetchDirectoryById(it) } ?: return ResourceContent(uri, error = "Unknown directory")
        if (!processRunner.isSupported) return ResourceContent(uri, error = "Running git is not supported on this platform")
        // Unlike the context pack, this diff has a 30-second limit and is not trimmed, and an
        // empty diff is returned as empty text.
        val result = processRunner.execute(listOf("git", "diff"), workingDir = dir.path, timeoutMs = 30_000)
        // A failed run reports stderr, or the exit code when stderr is blank.
        if (result.exitCode != 0) return ResourceContent(uri, error = result.stderr.ifBlank { "git diff failed (${result.exitCode})" })
        return ResourceContent(uri, "text/x-diff", text = result.stdout)
    }

    companion object {
        const val OVERVIEW_URI = "seldaro://project/overview"
        const val SESSION_URI = "seldaro://context/session"
        const val KNOWLEDGE_URI = "seldaro://context/knowledge"
        const val FILE_PREFIX = "seldaro://file/"
        const val GIT_PREFIX = "seldaro://git/"
    }
}

/**
 * URLDecoder turns a plus sign into a space, so plus signs are first escaped as %2B to survive;
 * "a%20b+c" decodes to "a b+c".
 */
private fun decodeUriComponent(value: String): String = java.net.URLDecoder.decode(value.replace("+", "%2B"), Charsets.UTF_8)

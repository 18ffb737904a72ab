package com.seldaro.ai.agent

import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.web.WebSearchService
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Each tool reports failures as a returned text message rather than throwing, so the model can
 * read the error and react.
 */
sealed class AgentTool {

    abstract val name: String
    abstract val description: String
    abstract val requiresApproval: Boolean
    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(args: JsonObject): String

    /** Shows `git status --short` and `git diff --stat HEAD` for a project directory. */
    class GetGitDiff(private val processRunner: ProcessRunner) : AgentTool() {
        override val name = "get_git_diff"
        override val description =
            "Shows git status and unstaged/staged changes for the current project. " +
                "Useful for understanding what has changed before committing."
        override val requiresApproval = false

        /**
         * No property is listed as required, so an absent path is passed on as null.
         */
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
            val workingDir = stringOrNull(args, "path")
            return try {
                // The return inside the try exits the whole function before any command is
                // started.
                if (!processRunner.isSupported) {
                    return "Error: process execution is not supported on this platform"
                }
                val statusResult = processRunner.execute(listOf("git", "status", "--short"), workingDir)
                // This runs even when the status command fails, and each command's stderr is shown
                // under its own heading. In a repository with no commits, HEAD does not resolve,
                // so the error appears as stderr output.
                val diffResult = processRunner.execute(listOf("git", "diff", "--stat", "HEAD"), workingDir)
                val sb = StringBuilder()
                sb.appendLine("=== git status --short ===")
                if (statusResult.stdout.isNotEmpty()) sb.append(statusResult.stdout) else sb.appendLine("(no changes)")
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

    /**
     * Web search via DuckDuckGo. The model is expected to call this
     * first, read the returned URLs, then call `page_fetch` on the
     * best results before answering.
     */
    class WebSearch(private val webSearch: WebSearchService) : AgentTool() {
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
            // Trimming makes a whitespace-only query count as missing.
            val query = stringOrNull(args, "query")?.trim().orEmpty()
            if (query.isEmpty()) return "Error: `query` is required"
            // A missing value gives 8, and out-of-range values are clamped: 0 becomes 1 and 50
            // becomes 20.
            val maxResults = (intOrNull(args, "max_results") ?: 8).coerceIn(1, 20)
            return try {
                val results = webSearch.search(query, maxResults)
                if (results.isEmpty()) return "No results for: $query"
                buildString {
                    appendLine("Search results for: $query")
                    appendLine()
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

}

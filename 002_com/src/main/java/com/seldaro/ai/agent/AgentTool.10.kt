package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.db.AppDataRepository
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

sealed class AgentTool {

    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    abstract val requiresApproval: Boolean
    abstract suspend fun execute(args: JsonObject): String

    // ── list_files ──────────────────────────────────────────────────────────────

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
        override val name = "list_files"
        override val description = "List indexed files with metadata. Filter by directory, glob pattern, or language."
        override val requiresApproval = false  // read-only + workspace-scoped

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("pattern") { put("type", "string"); put("description", "Glob pattern (e.g., '*.kt', 'src/**/*.swift')") }
                putJsonObject("language") { put("type", "string"); put("description", "Filter by language") }
                putJsonObject("directory") { put("type", "string"); put("description", "Restrict to a project by name. Omit to use the active workspace project.") }
            }
        }

        // Failures are returned as text rather than thrown, so the caller always gets a string.
        override suspend fun execute(args: JsonObject): String {
            val pattern = args.stringOrNull("pattern")
            val language = args.stringOrNull("language")
            return try {
                // Workspace scoping by default — `directory` arg is an explicit override the
                // model uses when it intentionally wants to peek at a sibling project.
                val dirArg = args.stringOrNull("directory")
                val directoryId = when {
                    // A blank `directory` falls back to the default. A name matches
                    // case-insensitively, or as the last path segment, so "/x/NewRNApp/" matches
                    // "NewRNApp". An unmatched name gives a null id and does not fall back to the
                    // default.
                    !dirArg.isNullOrBlank() -> repository.fetchAllDirectories()
                        .firstOrNull { it.name.equals(dirArg, ignoreCase = true) || it.path.trimEnd('/').endsWith("/$dirArg") }
                        ?.id
                    else -> defaultDirectoryId()
                }
                // At most 100 rows come back, so the count in the header is of rows shown, not of
                // all matches.
                val results = repository.listFiles(directoryId, pattern, language, limit = 100)
                if (results.isEmpty()) "No indexed files found."
                else buildString {
                    // The extra "\n" leaves a blank line under the header.
                    appendLine("Indexed files (${results.size}):\n")
                    results.forEach { f ->
                        val lang = f.language?.let { " [$it]" } ?: ""
                        val size = f.sizeBytes?.let { " ($it bytes)" } ?: ""
                        appendLine("  ${f.fullPath}$lang$size")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below cannot turn a cancelled
                // coroutine into an ordinary error string.
                throw e
            } catch (e: Exception) {
                "Error listing files: ${e.message}"
            }
        }
    }
}

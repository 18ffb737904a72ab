package com.seldaro.ai.agent

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Tools report failures as returned text, not exceptions, so the agent can read the error.
 */
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract val requiresApproval: Boolean
    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(args: JsonObject): String

    class GetProjectOverview(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        override val name = "get_project_overview"
        override val description = "Get a summary of all indexed directories with file counts per language, total symbols, and indexing status."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            // Empty properties: this tool takes no arguments.
            putJsonObject("properties") {}
        }

        override suspend fun execute(args: JsonObject): String {
            return try {
                val overview = repository.getProjectOverview()
                buildString {
                    appendLine("Project Overview")
                    appendLine("================")
                    appendLine("Total files: ${overview.totalFiles}")
                    appendLine("Total symbols: ${overview.totalSymbols}")
                    appendLine("Directories: ${overview.directories.size}")
                    appendLine()
                    for (dir in overview.directories) {
                        appendLine("  ${dir.name} (${dir.path})")
                        appendLine("    Files: ${dir.fileCount}, Symbols: ${dir.symbolCount}")
                        if (dir.languageCounts.isNotEmpty()) {
                            val langs = dir.languageCounts.entries.joinToString(", ") { "${it.key}: ${it.value}" }
                            appendLine("    Languages: $langs")
                        }
                        dir.lastIndexed?.let { appendLine("    Last indexed: $it") }
                        appendLine()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of the cancel being
                // reported as an ordinary tool error string.
                throw e
            } catch (e: Exception) {
                "Error getting project overview: ${e.message}"
            }
        }
    }

    class WriteFile(
        private val fileSystem: com.seldaro.ai.platform.FileSystem,
        private val indexedDirs: suspend () -> List<String>,
        private val stagingInterceptor: com.seldaro.ai.agent.EditStagingInterceptor? = null,
    ) : AgentTool() {
        override val name = "write_file"
        override val description = "Create or overwrite a file with the given content. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to write (must be inside an indexed project root)") }
                putJsonObject("content") { put("type", "string"); put("description", "Content to write to the file") }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // Roots are fetched on every call, so newly indexed directories are allowed without
            // rebuilding the tool.
            val allowedDirs = indexedDirs()
            // A null result rejects the path. From here on only the returned path is used, never
            // the raw argument.
            val safePath = validateSafePath(path, allowedDirs)
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val content = args.stringOrNull("content") ?: return "Error: 'content' required"
            val interceptor = stagingInterceptor
            // While staging is on, nothing touches disk; the change is handed to the interceptor
            // and its result returned.
            if (interceptor != null && interceptor.isStagingEnabled()) {
                // A file that can't be read counts as having no original content
                val original = interceptor.readStaged(safePath) ?: try { fileSystem.readFile(safePath) } catch (e: Exception) { null }
                // Optional and absent from the schema; null is passed through when missing.
                val rationale = args.stringOrNull("rationale")
                return interceptor.stage(safePath, original, content, rationale)
            }
            return try {
                fileSystem.writeFile(safePath, content)
                "Written ${content.length} characters to $safePath"
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not reported as a failed write.
                throw e
            } catch (e: Exception) {
                "Error writing file: ${e.message}"
            }
        }
    }

}

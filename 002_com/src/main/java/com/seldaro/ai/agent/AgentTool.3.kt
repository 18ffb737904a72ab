package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Tools an agent can call: each has a name, a description, a JSON Schema for its input and an
 * execute that returns text for the agent.
 */
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(input: JsonObject): String

    /**
     * Tool that lists the contents of a directory, optionally recursively and including hidden files.
     */
    class ListDirectory(private val fileSystem: FileSystem) : AgentTool() {
        override val name = "list_directory"
        override val description = "List the files and folders inside a directory. " +
            "Use when the user asks: 'list files in X', 'show me folder Y', 'what's in directory Z', " +
            "'list contents of X'. Prefer this over list_all_files when the target is a specific directory."

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Directory path to list")
                }
                putJsonObject("show_hidden") {
                    put("type", "boolean")
                    put("description", "Include hidden files/directories (names starting with '.'). Default: false")
                }
                putJsonObject("recursive") {
                    put("type", "boolean")
                    put("description", "Recursively list subdirectories up to 3 levels deep. Default: false")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(input: JsonObject): String {
            val path = input["path"]?.jsonPrimitive?.content ?: return "Error: missing 'path' parameter"
            // A missing or non-boolean value falls back to false.
            val showHidden = input["show_hidden"]?.jsonPrimitive?.booleanOrNull ?: false
            val recursive = input["recursive"]?.jsonPrimitive?.booleanOrNull ?: false
            val sb = StringBuilder()
            // Entry counter shared by all recursion levels
            val totalEntries = intArrayOf(0)
            val cap = 500

            // Integer division rounds down: 1536 gives "1 KB", 5000000 gives "4 MB".
            fun formatSize(bytes: Long): String = when {
                bytes < 1024 -> "$bytes B"
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                else -> "${bytes / (1024 * 1024)} MB"
            }

            suspend fun listLevel(dirPath: String, prefix: String, depth: Int = 0) {
                if (totalEntries[0] >= cap) return
                val entries = try {
                    fileSystem.listDirectory(dirPath)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A directory that cannot be read becomes one line in the output, and its
                    // siblings are still listed.
                    sb.appendLine("$prefix[error: ${e.message}]")
                    return
                }
                // Directories first, then by name
                val filtered = entries
                    .filter { showHidden || !it.name.startsWith(".") }
                    .sortedWith(compareBy({ !it.isDirectory }, { it.name }))

                filtered.forEachIndexed { index, entry ->
                    if (totalEntries[0] >= cap) {
                        // Because forEachIndexed is inline, this return exits listLevel itself,
                        // not just one iteration. The truncation marker is written only when the
                        // cap is already reached before this level's first entry.
                        if (index == 0) sb.appendLine("$prefix... (truncated at $cap entries)")
                        return
                    }
                    totalEntries[0]++
                    val isLast = index == filtered.lastIndex
                    val connector = if (isLast) "└── " else "├── "
                    // A continuing bar is kept under every entry except the last, so deeper lines
                    // stay aligned with the tree.
                    val childPrefix = prefix + if (isLast) "    " else "│   "

                    if (entry.isDirectory) {
                        sb.appendLine("$prefix$connector${entry.name}/")
                        // The root is depth 0, so at most three levels of subdirectories below it
                        // are expanded.
                        if (recursive && depth < 3) {
                            listLevel(entry.path, childPrefix, depth + 1)
                        }
                    } else {
                        // Zero or negative sizes get no size suffix.
                        val size = if (entry.sizeBytes > 0) " (${formatSize(entry.sizeBytes)})" else ""
                        sb.appendLine("$prefix$connector${entry.name}$size")
                    }
                }
            }

            listLevel(path, "")
            return sb.toString()
        }
    }
}

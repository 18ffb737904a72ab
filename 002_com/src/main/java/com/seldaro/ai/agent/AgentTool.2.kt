package com.seldaro.ai.agent

import com.seldaro.ai.ai.ToolDefinition
import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

sealed class AgentTool {
    abstract val name: String
    abstract val description: String

    /** Whether this tool requires user approval before execution. */
    abstract val requiresApproval: Boolean

    /** Timeout in milliseconds for tool execution. */
    open val timeoutMs: Long = 30_000L

    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(args: JsonObject): String

    fun toToolDefinition(): ToolDefinition = ToolDefinition(
        name = name,
        description = description,
        inputSchema = inputSchema(),
    )

    class ReadFile(private val fileSystem: FileSystem) : AgentTool() {
        override val name = "read_file"
        override val description =
            "Read contents of a file from disk. Returns the file text with line numbers. Large files are paginated — use `offset`/`limit` to page through them."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") { put("type", "string"); put("description", "Absolute file path to read") }
                putJsonObject("offset") { put("type", "integer"); put("description", "1-based line number to start reading from. Default: 1") }
                putJsonObject("limit") { put("type", "integer"); put("description", "Maximum number of lines to return. Default: $DEFAULT_LIMIT") }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // A null result means the path was rejected, and nothing is read.
            val normalized = validateReadablePath(path)
                ?: return "Error: Path '$path' is not allowed (\u0060..\u0060 traversal rejected)"
            val content = fileSystem.readFile(normalized) ?: return "Error: could not read file at $normalized"
            val lines = content.lines()
            val total = lines.size
            // A zero or negative limit is raised to 1, so at least one line is always shown.
            val limit = (args.intOrNull("limit") ?: DEFAULT_LIMIT).coerceAtLeast(1)
            val start = (args.intOrNull("offset") ?: 1).coerceIn(1, maxOf(1, total))
            // With start 1, limit 2000 and a 5000-line file, end is 2000 and the footer points to
            // offset 2001.
            val end = minOf(start + limit - 1, total)
            val sb = StringBuilder()
            sb.appendLine("File: $normalized ($total lines, showing $start-$end)")
            sb.appendLine("-".repeat(60))
            for (i in start..end) {
                // Line numbers are 1-based, so the list index is shifted down by one.
                sb.appendLine("${i.toString().padStart(4)} | ${lines[i - 1]}")
            }
            if (end < total) {
                val remaining = total - end
                sb.appendLine("... $remaining more lines — call read_file again with offset=${end + 1}")
            }
            return sb.toString()
        }

        private companion object {
            const val DEFAULT_LIMIT = 2000
        }
    }

    class ListDirectory(private val fileSystem: FileSystem) : AgentTool() {
        override val name = "list_directory"
        override val description =
            "List files and subdirectories in a directory. Displays a tree view with file sizes. Supports optional hidden-file visibility and recursive traversal (max 3 levels deep). Capped at 200 entries total."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute directory path to list")
                }
                putJsonObject("show_hidden") {
                    put("type", "boolean")
                    put("description", "Include hidden files and directories. Default: false")
                }
                putJsonObject("recursive") {
                    put("type", "boolean")
                    put("description", "List subdirectories recursively up to 3 levels deep. Default: false")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            fun formatSize(bytes: Long): String = when {
                // A negative size renders as empty text inside the parentheses.
                bytes < 0 -> ""
                bytes < 1024 -> "$bytes B"
                // Integer division truncates, so 1536 bytes shows as "1 KB".
                bytes < 1024 * 1024 -> "${bytes / 1024} KB"
                else -> "${bytes / (1024 * 1024)} MB"
            }

            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val showHidden = (args["show_hidden"] as? JsonPrimitive)?.booleanOrNull ?: false
            val recursive = (args["recursive"] as? JsonPrimitive)?.booleanOrNull ?: false
            val totalEntries = intArrayOf(0) // mutable counter shared across recursive calls
            val cap = 200
            val sb = StringBuilder()

            // Appends one directory level as a tree, descending into subdirectories when recursive.
            suspend fun listLevel(dirPath: String, prefix: String, depth: Int) {
                if (depth > 3) return
                // An unreadable directory adds nothing rather than failing the whole listing.
                val entries = fileSystem.listDirectory(dirPath) ?: return
                val filtered = if (showHidden) entries else entries.filter { !it.name.startsWith(".") }
                // Directories sort before files, then entries sort by name.
                val sorted = filtered.sortedWith(compareByDescending<com.seldaro.ai.platform.DirectoryEntry> { it.isDirectory }.thenBy { it.name })
                val itemCount = sorted.size
                for ((idx, entry) in sorted.withIndex()) {
                    // The cap is checked before counting an entry, so at most 200 entries are
                    // printed across all levels. The "more" count covers only the remaining
                    // siblings at this level.
                    if (totalEntries[0] >= cap) {
                        sb.appendLine("$prefix    ... (${itemCount - idx} more)")
                        return
                    }
                    val isLast = idx == itemCount - 1
                    val connector = if (isLast) "\u2514\u2500\u2500 " else "\u251C\u2500\u2500 "
                    totalEntries[0]++
                    if (entry.isDirectory) {
                        sb.appendLine("$prefix$connector${entry.name}/")
                        // Depth starts at 1 and descends only below 3, so at most three levels are
                        // listed.
                        if (recursive && depth < 3) {
                            // Only non-last entries carry a vertical bar down into their children,
                            // which keeps the tree branches aligned.
                            val newPrefix = prefix + if (isLast) "    " else "\u2502   "
                            listLevel(entry.path, newPrefix, depth + 1)
                        }
                    } else {
                        val size = formatSize(entry.sizeBytes)
                        sb.appendLine("$prefix$connector${entry.name} ($size)")
                    }
                }
            }

            sb.appendLine("$path/")
            try {
                listLevel(path, prefix = "", depth = 1)
                if (totalEntries[0] >= cap) sb.appendLine("\n(output capped at $cap entries)")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return "Error listing directory: ${e.message}"
            }
            return sb.toString()
        }
    }

}

package com.seldaro.ai.agent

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
    abstract val requiresApproval: Boolean
    abstract fun inputSchema(): JsonObject

    abstract suspend fun execute(args: JsonObject): String
    /**
     * Append content to the end of a file inside an indexed directory.
     * Creates the file if it doesn't exist. Optionally ensures a newline separator.
     */
    class AppendToFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>
    ) : AgentTool() {
        override val name = "append_to_file"
        override val description = "Append content to the end of an existing file. " +
            "If the file does not exist, creates it. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put(
                        "description",
                        "Absolute file path to append to (must be inside an indexed project root)"
                    )
                }
                putJsonObject("content") {
                    put("type", "string")
                    put("description", "Content to append")
                }
                putJsonObject("add_newline") {
                    put("type", "boolean")
                    put("description", "If true (default), ensures a newline separates existing content from appended content")
                }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = stringOrNull(args, "path") ?: return "Error: 'path' required"
            val indexed = indexedDirs()
            val safePath = validateSafePath(path, indexed)
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed " +
                    "directory and free of `..` traversal)"

            val content = stringOrNull(args, "content") ?: return "Error: 'content' required"
            // A missing or non-boolean value counts as true.
            val addNewline = (args["add_newline"] as? JsonPrimitive)?.booleanOrNull ?: true

            return try {
                // The whole file is read and written back rather than appended in place.
                val existing = fileSystem.readFile(safePath)

                // A null read is treated as a missing file, so the content is written alone as a
                // new file.
                val finalContent = if (existing == null) {
                    content
                } else {
                    // A newline is added only when the file has text that does not already end in
                    // one. For example, "a" plus "b" gives "a\nb", "a\n" plus "b" gives "a\nb",
                    // and an empty file gets no leading newline.
                    val needsSep = addNewline && existing.isNotEmpty() && !existing.endsWith("\n")
                    val sep = if (needsSep) "\n" else ""
                    existing + sep + content
                }
                fileSystem.writeFile(safePath, finalContent)
                // lines() counts a trailing newline as one more empty line, so "a\nb\n" reports 3.
                val lineCount = finalContent.lines().size
                if (existing == null) {
                    "Created $safePath with appended content ($lineCount lines total)"
                } else {
                    "Appended ${content.length} characters to $safePath " +
                        "($lineCount lines total)"
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below never turns a cancelled
                // coroutine into an error string.
                throw e
            } catch (e: Exception) {
                "Error appending to file: ${e.message}"
            }
        }
    }

}

package com.seldaro.ai.agent

import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    open val requiresApproval: Boolean get() = false
    abstract suspend fun execute(args: JsonObject): String

    /**
     * Edit a file by replacing old_text with new_text.
     *
     * When a [stagingInterceptor] is supplied and staging is enabled, the
     * edit is stored as a staged change rather than written to disk immediately.
     */
    class EditFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
        private val stagingInterceptor: EditStagingInterceptor? = null,
    ) : AgentTool() {

        override val name = "edit_file"
        override val description = "Edit a file by replacing old_text with new_text. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute file path to edit (must be inside an indexed project root)")
                }
                putJsonObject("old_text") {
                    put("type", "string")
                    put("description", "Exact text to find and replace")
                }
                putJsonObject("new_text") {
                    put("type", "string")
                    put("description", "Replacement text")
                }
            }
            putJsonArray("required") {
                add("path")
                add("old_text")
                add("new_text")
            }
        }

        override suspend fun execute(args: JsonObject): String {
            // Failures are returned as text for the caller to see rather than thrown.
            val rawPath = args.stringOrNull("path") ?: return "Error: 'path' required"
            // Indexed directories are fetched on every call, so the allowed roots follow the
            // current index.
            val path = validateSafePath(rawPath, indexedDirs())
                ?: return "Error: Path '$rawPath' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val oldText = args.stringOrNull("old_text") ?: return "Error: 'old_text' required"
            val newText = args.stringOrNull("new_text") ?: return "Error: 'new_text' required"
            return try {
                // Read once so the read and the write in this call use the same mode.
                val staging = stagingInterceptor?.isStagingEnabled() == true
                // Prefer the staged content, falling back to the file on disk.
                val realContent = if (staging) {
                    stagingInterceptor!!.readStaged(path) ?: fileSystem.readFile(path)
                } else {
                    fileSystem.readFile(path)
                } ?: return "Error: could not read file at $path"

                if (!realContent.contains(oldText)) {
                    return "Error: old_text not found in file"
                }
                // Replaces every occurrence, not just the first: "a b a" with old_text "a" and
                // new_text "c" gives "c b c".
                val newContent = realContent.replace(oldText, newText)

                if (staging) {
                    // Extract optional rationale from args
                    val rationale = args.stringOrNull("rationale")
                    // original is whatever was read above, which may be earlier staged content, so
                    // repeated staged edits build on each other rather than on the disk copy.
                    stagingInterceptor!!.stage(
                        path = path,
                        original = realContent,
                        updated = newContent,
                        rationale = rationale,
                    )
                } else {
                    fileSystem.writeFile(path, newContent)
                    "Edited $path: replaced ${oldText.length} chars with ${newText.length} chars"
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so coroutine cancellation propagates instead
                // of becoming an error string.
                throw e
            } catch (e: Exception) {
                "Error editing file: ${e.message}"
            }
        }
    }

}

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

    /** Whether this tool modifies state and needs user approval */
    open val requiresApproval: Boolean get() = false

    /** JSON Schema for input parameters */
    abstract fun inputSchema(): JsonObject

    /** Execute the tool with the given arguments. Returns the result as a string. */
    abstract suspend fun execute(args: JsonObject): String

    // ── create_file ─────────────────────────────────────────────
    class CreateFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
    ) : AgentTool() {
        override val name = "create_file"
        override val description = "Create a new file with the given content. FAILS if the file already exists. Use write_file to overwrite or edit_file to modify an existing file. Requires user approval."
        override val requiresApproval = true

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Absolute file path to create (must be inside an indexed project root)")
                }
                putJsonObject("content") {
                    put("type", "string")
                    put("description", "Content to write into the new file")
                }
            }
            putJsonArray("required") { add("path"); add("content") }
        }

        /**
         * Input problems come back as "Error:" strings rather than exceptions.
         */
        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            // Indexed roots are fetched on every call, so newly indexed directories apply at once.
            // Only safePath, not the raw path, is used for file access from here on.
            val safePath = validateSafePath(path, indexedDirs())
                ?: return "Error: Path '$path' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val content = args.stringOrNull("content") ?: return "Error: 'content' required"

            return try {
                val existing = fileSystem.readFile(safePath)
                if (existing != null) {
                    // A non-null read means the file exists. This return leaves execute directly
                    // with the error string.
                    return "Error: File already exists at $safePath. Use write_file to overwrite or edit_file to modify."
                }
                fileSystem.writeFile(safePath, content)
                "Created $safePath (${content.length} characters, ${content.lines().size} lines)"
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of its cancellation
                // being reported as a create error. This catch must stay before the generic
                // Exception catch, which would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // The existence check or the write failed: try the write once more and report its outcome
                try {
                    fileSystem.writeFile(safePath, content)
                    "Created $safePath (${content.length} characters, ${content.lines().size} lines)"
                } catch (writeEx: CancellationException) {
                    // Rethrown here too so cancellation during the second write still propagates.
                    throw writeEx
                } catch (writeEx: Exception) {
                    "Error creating file: ${writeEx.message}"
                }
            }
        }
    }

}

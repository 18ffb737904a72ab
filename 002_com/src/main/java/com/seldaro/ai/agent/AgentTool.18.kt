package com.seldaro.ai.agent

import androidx.compose.runtime.internal.StabilityInferred
import com.seldaro.ai.platform.FileSystem
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(args: JsonObject): String
    open val requiresApproval: Boolean get() = false

    // ── move_file ──────────────────────────────────────────────────────────
    // Moves a file by copying to the destination then clearing the content
    // of the source. Approval-gated.
    // Both source and destination are validated against indexed directories.
    class MoveFile(
        private val fileSystem: FileSystem,
        private val indexedDirs: suspend () -> List<String>,
    ) : AgentTool() {
        override val name = "move_file"
        override val description =
            "Move (rename) a file from source to destination. Requires user approval. " +
            "By default fails if the destination already exists (set overwrite=true to allow). " +
            "Note: if the platform does not support file deletion, the source file content is cleared after copying."
        override val requiresApproval = true

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("source") {
                    put("type", "string")
                    put("description", "Absolute path of the file to move (must be inside an indexed project root)")
                }
                putJsonObject("destination") {
                    put("type", "string")
                    put("description", "Absolute destination path (must be inside an indexed project root)")
                }
                putJsonObject("overwrite") {
                    put("type", "boolean")
                    put("description", "Allow overwriting destination if it already exists. Default: false")
                }
            }
            putJsonArray("required") { add("source"); add("destination") }
        }

        override suspend fun execute(args: JsonObject): String {
            // Bad input is reported as a returned message, not thrown.
            val source = args.stringOrNull("source") ?: return "Error: 'source' required"
            val destination = args.stringOrNull("destination") ?: return "Error: 'destination' required"
            // A missing or non-boolean value falls back to false, which refuses to replace an
            // existing file.
            val overwrite = (args["overwrite"] as? JsonPrimitive)?.booleanOrNull ?: false
            // Roots are fetched once so that source and destination are checked against the same
            // list.
            val roots = indexedDirs()
            val safeSource = validateSafePath(source, roots)
                ?: return "Error: Source path '$source' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            val safeDestination = validateSafePath(destination, roots)
                ?: return "Error: Destination path '$destination' is not allowed (must be inside an indexed directory and free of `..` traversal)"
            return try {
                val content = fileSystem.readFile(safeSource)
                    ?: return "Error: could not read source file at $safeSource"
                if (!overwrite) {
                    // A null read is taken to mean the destination does not exist, so an
                    // unreadable existing file counts as absent.
                    val destExists = fileSystem.readFile(safeDestination)
                    if (destExists != null) {
                        return "Error: Destination '$safeDestination' already exists. Set overwrite=true to replace it."
                    }
                }
                // The destination is written before the source is cleared, so a failure between
                // the two steps leaves both copies rather than losing the content.
                fileSystem.writeFile(safeDestination, content)
                var clearError: Exception? = null
                // A failure to clear the source does not fail the call, because the destination
                // already holds the content; the result reports a copy instead of a move.
                try {
                    fileSystem.writeFile(safeSource, "")
                } catch (e: Exception) {
                    clearError = e
                }
                if (clearError == null)
                    "Moved $safeSource → $safeDestination (${content.length} characters)"
                else
                    "Copied $safeSource → $safeDestination (${content.length} characters). Note: could not clear source file: ${clearError.message}"
            } catch (e: CancellationException) {
                // Coroutine cancellation must propagate, so it is rethrown rather than being
                // turned into an error string by the catch below.
                throw e
            } catch (e: Exception) {
                "Error moving file: ${e.message}"
            }
        }
    }

}

package com.seldaro.ai.agent

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.CodeChunk
import com.seldaro.ai.model.FileStructureEntry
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
    /**
     * Tools run without approval unless a subclass overrides this; each tool shown here restates
     * false.
     */
    open val requiresApproval: Boolean = false
    abstract suspend fun execute(args: JsonObject): String

    // ── get_chunk ─────────────────────────────────────
    class GetChunk(
        private val repository: AppDataRepository
    ) : AgentTool() {
        override val name = "get_chunk"
        override val description = "Get just a function or class body by symbol name. " +
                "Returns only the relevant code block."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name (function, class, etc.)")
                }
                putJsonObject("file") {
                    put("type", "string")
                    put("description", "Optional file path to disambiguate")
                }
            }
            putJsonArray("required") { add("symbol") }
        }

        override suspend fun execute(args: JsonObject): String {
            // A missing 'symbol' comes back as an error message instead of an exception, so the
            // reply is always a string.
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            val file = args.stringOrNull("file")
            return try {
                // When a file is given the lookup is narrowed to that file; otherwise every chunk
                // sharing the symbol name is printed, one block each.
                val chunks = if (file != null) {
                    repository.getChunkBySymbolNameAndFile(symbol, file)
                } else {
                    repository.getChunkBySymbolName(symbol)
                }
                // An empty result is reported as plain text rather than an error, so the caller
                // can tell "not found" apart from a failed lookup.
                if (chunks.isEmpty()) {
                    return "No chunk found for symbol: $symbol"
                }
                buildString {
                    chunks.forEach { chunk: CodeChunk ->
                        val kind = chunk.kind
                        // A chunk with no name is labelled with the requested symbol, so the
                        // header never shows "null".
                        val name = chunk.name ?: symbol
                        appendLine("[$kind] $name  (lines ${chunk.startLine}-${chunk.endLine})")
                        appendLine("-".repeat(60))
                        appendLine(chunk.content)
                        appendLine()
                    }
                }
            } catch (e: CancellationException) {
                throw e // Structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                "Error getting chunk: ${e.message}"
            }
        }
    }

    // ── get_file_structure ────────────────────────────
    class GetFileStructure(
        private val repository: AppDataRepository
    ) : AgentTool() {
        override val name = "get_file_structure"
        override val description = "Get the symbol outline of a file — lists all classes, functions, " +
                "properties with line numbers but NO code bodies."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Full or partial file path")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            return try {
                val entries = repository.getFileStructure(path)
                if (entries.isEmpty()) {
                    return "No structure found for file: $path"
                }
                buildString {
                    appendLine("File structure: $path")
                    appendLine()
                    entries.forEach { entry: FileStructureEntry ->
                        val line = entry.lineNumber?.let { ":$it" } ?: ""
                        // A missing signature is omitted entirely, leaving just "[kind] name".
                        val sig = entry.signature?.let { " — $it" } ?: ""
                        val kind = entry.kind
                        val name = entry.name
                        appendLine("  [$kind] $name$sig  $line")
                    }
                }
            } catch (e: CancellationException) {
                throw e // Structured concurrency — never swallow cancellation
            } catch (e: Exception) {
                "Error getting file structure: ${e.message}"
            }
        }
    }

    // ── get_context ───────────────────────────────────
    class GetContext(
        private val repository: AppDataRepository,
        private val fileSystem: FileSystem
    ) : AgentTool() {
        override val name = "get_context"
        override val description = "Get full context for a symbol: its definition, the file it's in, " +
                "its imports, and files that reference it."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                inputSchemaProperties()
            }
            putJsonArray("required") {
                inputSchemaRequired()
            }
        }

    }

}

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

sealed class AgentTool {

    class SearchSymbols(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        override val name = "search_symbols"
        override val description = "Search for code symbols (classes, functions, etc.) by name. Returns symbol details with file location and signature."
        override var requiresApproval = false
            private set

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string")
                    put("description", "Symbol name to search for")
                }
                putJsonObject("kind") {
                    put("type", "string")
                    put("description", "Filter by kind: class, fun, struct, interface, enum, etc.")
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: JsonObject): String {
            val query = args.stringOrNull("query") ?: return "Error: 'query' required"
            val kind = args.stringOrNull("kind")
            return try {
                val results = repository.searchSymbols(query, kind, limit = 50)
                if (results.isEmpty()) return "No symbols found for: $query"
                buildString {
                    appendLine("Found ${results.size} symbol(s) for \"$query\":")
                    appendLine()
                    results.forEach { r ->
                        val sig = r.signature?.let { " — $it" } ?: ""
                        val loc = r.lineNumber?.let { ":$it" } ?: ""
                        appendLine("  [${r.kind}] ${r.name}$sig")
                        appendLine("    ${r.fullPath}$loc")
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { "Error searching symbols: ${e.message}" }
        }
    }

    class GetFile(
        private val repository: AppDataRepository,
        private val fileSystem: FileSystem,
    ) : AgentTool() {
        override val name = "get_file"
        override val description = "Get file content with line numbers. Supports line range to save tokens — specify startLine/endLine to get only what you need."
        override var requiresApproval = false
            private set

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("path") {
                    put("type", "string")
                    put("description", "Full or partial file path")
                }
                putJsonObject("startLine") {
                    put("type", "integer")
                    put("description", "Start line (1-indexed). Omit for full file.")
                }
                putJsonObject("endLine") {
                    put("type", "integer")
                    put("description", "End line (inclusive). Omit for full file.")
                }
            }
            putJsonArray("required") { add("path") }
        }

        override suspend fun execute(args: JsonObject): String {
            val path = args.stringOrNull("path") ?: return "Error: 'path' required"
            val startLine = args.intOrNull("startLine")
            val endLine = args.intOrNull("endLine")

            val indexed = try {
                repository.fetchFileByPath(path)
            } catch (_: Exception) { null }

            // Prefer the indexed content, fall back to reading the file from disk
            val content = indexed?.content ?: fileSystem.readFile(path) ?: return "Error: file not found: $path"
            val allLines = content.lines()
            val from = ((startLine ?: 1).coerceAtLeast(1) - 1).coerceAtMost(allLines.size)
            val to = (endLine ?: allLines.size).coerceAtMost(allLines.size).coerceAtLeast(from)
            val slice = allLines.subList(from, to)

            return buildString {
                appendLine("File: $path (lines ${from + 1}-$to of ${allLines.size})")
                appendLine("-".repeat(60))
                slice.forEachIndexed { i, line ->
                    val lineNum = from + i + 1
                    appendLine(lineNum.toString().padStart(4) + " | " + line)
                }
            }
        }
    }

}

package com.seldaro.ai.agent

import com.seldaro.ai.db.AppDataRepository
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
    abstract val requiresApproval: Boolean

    abstract fun inputSchema(): JsonObject
    abstract suspend fun execute(args: JsonObject): String

    // ── read tools ────────────────────────────────────────────────────────────

    // Lists the imports of a file, or the files that import it.
    class GetImports(private val repository: AppDataRepository) : AgentTool() {
        override val name = "get_imports"
        override val description =
            "Get imports for a file, or find which files import a given file. " +
            "Useful for understanding dependencies."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("file") { put("type", "string"); put("description", "File path to get imports for") }
                putJsonObject("direction") { put("type", "string"); put("description", "'imports' (what this file imports) or 'imported_by' (what imports this file). Default: imports") }
            }
            putJsonArray("required") { add("file") }
        }

        /**
         * Every outcome, including bad input and repository failures, is returned as text for the
         * agent rather than thrown.
         */
        override suspend fun execute(args: JsonObject): String {
            val filePath = args.stringOrNull("file") ?: return "Error: 'file' required"
            // Any value other than "imported_by", including a typo, falls back to listing imports.
            val direction = args.stringOrNull("direction") ?: "imports"

            return try {
                if (direction == "imported_by") {
                    val importers = repository.getImportedBy(filePath, filePath)
                    if (importers.isEmpty()) return "No files import: $filePath"
                    buildString {
                        appendLine("Files that import $filePath:")
                        appendLine()
                        importers.forEach { appendLine("  $it") }
                    }
                } else {
                    // Listing imports needs the indexed file id, so an unindexed path is reported
                    // as not found. The imported_by branch looks up by path and has no such check.
                    val file = repository.fetchFileByPath(filePath)
                        ?: return "File not found in index: $filePath"
                    val imports = repository.getImportsForFile(file.id)
                    if (imports.isEmpty()) return "No imports found in: $filePath"
                    buildString {
                        appendLine("Imports in $filePath:")
                        appendLine()
                        imports.forEach { imp ->
                            val kindStr = imp.kind?.let { " ($it)" } ?: ""
                            appendLine("  ${imp.importedName}$kindStr")
                        }
                    }
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { "Error getting imports: ${e.message}" }
        }
    }

}

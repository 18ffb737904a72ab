package com.seldaro.ai.agent

import com.seldaro.ai.db.AppDataRepository
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject

sealed class AgentTool {

    class GetContext(
        private val repository: AppDataRepository,
        override val name: String
    ) : AgentTool() {

        /**
         * Failures come back as "Error..." text rather than exceptions, so the caller always
         * receives a String.
         */
        override suspend fun execute(args: JsonObject): String {
            // A missing or non-string symbol ends the call here without touching the repository.
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            val file = args.stringOrNull("file")

            return try {
                val sb = StringBuilder()
                sb.appendLine("Context for symbol: $symbol")
                sb.appendLine()

                val chunks = if (file != null) {
                    repository.getChunkBySymbolNameAndFile(symbol, file)
                } else {
                    repository.getChunkBySymbolName(symbol)
                }

                if (chunks.isNotEmpty()) {
                    // With several matching chunks, only the first is shown.
                    val chunk = chunks.first()
                    sb.appendLine("Definition (lines ${chunk.startLine}-${chunk.endLine}):")
                    sb.appendLine("-".repeat(40))
                    sb.appendLine(chunk.content)
                    sb.appendLine()

                    val fileRec = repository.fetchFileByPath(chunk.fileId.toString())
                    // Resolve the defining file through symbol search
                    val symbols = repository.searchSymbols(symbol, maxResults = 5)
                    // With no search hit, the imports and "Referenced by" sections are left out
                    // while the definition is kept.
                    val fileId = symbols.firstOrNull()?.fullPath

                    if (fileId != null) {
                        val f = repository.fetchFileByPath(fileId)
                        if (f != null) {
                            val imports = repository.getImportsForFile(f.id)
                            if (imports.isNotEmpty()) {
                                sb.appendLine("Imports in ${f.relativePath}:")
                                imports.forEach { imp -> sb.appendLine("  ${imp.importedName}") }
                                sb.appendLine()
                            }

                            // Who imports this file
                            val importedBy = repository.getImportedBy(f.relativePath, f.relativePath)
                            if (importedBy.isNotEmpty()) {
                                sb.appendLine("Referenced by:")
                                importedBy.forEach { sb.appendLine("  $it") }
                            }
                        }
                    }
                } else {
                    sb.appendLine("No definition found in index.")
                    // Fallback to symbol search
                    val results = repository.searchSymbols(symbol, maxResults = 10)
                    // With no matches, the output ends after "No definition found in index."
                    if (results.isNotEmpty()) {
                        sb.appendLine("Symbol matches:")
                        results.forEach { r ->
                            sb.appendLine("  [${r.kind}] ${r.name} at ${r.fullPath}:${r.lineNumber ?: "?"}")
                        }
                    }
                }
                sb.toString()
            } catch (e: CancellationException) {
                // Cancellation must propagate for coroutines to stop, so it is rethrown before the
                // general catch turns every other failure into an error string.
                throw e
            } catch (e: Exception) {
                "Error getting context: ${e.message}"
            }
        }
    }
}

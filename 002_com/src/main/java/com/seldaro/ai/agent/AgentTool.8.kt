package com.seldaro.ai.agent

import com.seldaro.ai.db.AppDataRepository
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Each tool exposes a JSON Schema for its arguments and returns its result as text from execute.
 */
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract val requiresApproval: Boolean

    abstract fun inputSchema(): JsonObject

    abstract suspend fun execute(args: JsonObject): String

    class GetContext : AgentTool() {
        // Schema: a required symbol name plus an optional file path.
        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name to get context for")
                }
                putJsonObject("file") {
                    put("type", "string")
                    put("description", "Optional file path to disambiguate")
                }
            }
            // Only symbol is required; file may be omitted.
            putJsonArray("required") { add("symbol") }
        }
    }

    /**
     * Symbol-aware context bundle. Combines definition + ranked callers +
     * distinct callees + tests touching the symbol into one stable prose block.
     */
    class GetSymbolContext(
        private val repository: AppDataRepository,
    ) : AgentTool() {
        override val name = "get_symbol_context"
        override val description = "Symbol-aware context bundle: definition chunk + ranked callers + distinct callees + test files that touch the symbol, in stable order. One call replaces a search_code + find_references + get_call_graph round-trip."
        override val requiresApproval = false

        override fun inputSchema() = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("symbol") {
                    put("type", "string")
                    put("description", "Symbol name (function, class, etc.)")
                }
            }
            putJsonArray("required") { add("symbol") }
        }

        override suspend fun execute(args: JsonObject): String {
            // When stringOrNull gives null, the caller gets an error string instead of an
            // exception.
            val symbol = args.stringOrNull("symbol") ?: return "Error: 'symbol' required"
            // Any other repository or formatting failure comes back as "Error getting symbol
            // context: <message>", so execute reports failures as text.
            return try {
                val ctx = repository.getSymbolContext(symbol)
                buildString {
                    appendLine("# Symbol context: `$symbol`")
                    appendLine()

                    val def = ctx.definitionChunk
                    if (def != null) {
                        appendLine("## Definition")
                        val loc = ctx.definitionFilePath
                        val pathSuffix = if (loc != null) " — $loc" else ""
                        appendLine("lines ${def.startLine}-${def.endLine}$pathSuffix")
                        appendLine()
                        appendLine("```")
                        appendLine(def.content)
                        appendLine("```")
                        appendLine()
                    } else {
                        appendLine("## Definition")
                        appendLine("_No indexed definition chunk found for `$symbol`._")
                        appendLine()
                    }

                    // Every section heading is always written, with a placeholder line when its
                    // list is empty, so the block keeps the same shape.
                    appendLine("## Called from:")
                    if (ctx.callers.isEmpty()) {
                        appendLine("_(no callers found)_")
                    } else {
                        // Blank context is dropped; other context is trimmed and capped at 120
                        // characters, e.g. "- src/A.kt:42 — `foo(bar)`".
                        ctx.callers.forEach { ref ->
                            val snippet = ref.context?.takeIf { it.isNotBlank() }
                                ?.let { " — `${it.trim().take(120)}`" } ?: ""
                            appendLine("- ${ref.relativePath}:${ref.lineNumber}$snippet")
                        }
                    }
                    appendLine()

                    appendLine("## Calls:")
                    if (ctx.callees.isEmpty()) {
                        appendLine("_(no callees found)_")
                    } else {
                        ctx.callees.forEach { c ->
                            appendLine("- ${c.kind} `${c.name}`")
                        }
                    }
                    appendLine()

                    appendLine("## Tested by:")
                    if (ctx.tests.isEmpty()) {
                        appendLine("_(no tests reference this symbol)_")
                    } else {
                        ctx.tests.forEach { t ->
                            appendLine("- ${t.relativePath}")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation still propagates; the generic catch below
                // would otherwise turn it into an error string.
                throw e
            } catch (e: Exception) {
                "Error getting symbol context: ${e.message}"
            }
        }
    }
}

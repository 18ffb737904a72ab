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
 * Sealed base for everything the agent can call.
 */
sealed class AgentTool {
    abstract val name: String
    abstract val description: String
    abstract fun inputSchema(): JsonObject

    /** If true, the user must approve before execution. */
    open val requiresApproval: Boolean = false

    /** Execute this tool with the given input, returning a string result for the LLM. */
    abstract suspend fun execute(args: JsonObject): String

    // ── Concrete implementations ──────────────────────────────────────────────

    class SearchCode(
        private val repository: AppDataRepository,
        private val defaultDirectoryId: suspend () -> Long? = { null }
    ) : AgentTool() {
        override val name        = "search_code"
        override val description = "Search code across all indexed files. Returns relevant " +
            "file paths matching the query. Supports pagination via 'limit' (default 50, max 500) " +
            "and 'offset' (default 0); when more matches exist, the output ends with a hint " +
            "showing the next offset to use."
        override val requiresApproval = false

        override fun inputSchema(): JsonObject = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("query") {
                    put("type", "string"); put("description", "Text to search for")
                }
                putJsonObject("language") {
                    put("type", "string"); put("description", "Filter by language (kotlin, swift, python, etc.)")
                }
                putJsonObject("directory") {
                    put("type", "string")
                    put("description", "Restrict to a project by name. Omit to use the active workspace project.")
                }
                putJsonObject("limit") {
                    put("type", "integer")
                    put("description", "Maximum number of results to return. Default: $DEFAULT_LIMIT, max: $MAX_LIMIT.")
                }
                putJsonObject("offset") {
                    put("type", "integer")
                    put("description", "Zero-based offset into the result set for pagination. Default: 0.")
                }
            }
            putJsonArray("required") { add("query") }
        }

        override suspend fun execute(args: JsonObject): String {
            val query    = args.stringOrNull("query") ?: return "Error: 'query' required"
            val language = args.stringOrNull("language")
            // Out-of-range values are clamped rather than rejected: limit 0 becomes 1, limit 1000
            // becomes 500, and a negative offset becomes 0.
            val limit    = (args.intOrNull("limit") ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)
            val offset   = (args.intOrNull("offset") ?: 0).coerceAtLeast(0)
            // CancellationException is rethrown so coroutine cancellation still propagates instead
            // of becoming an error string for the model.
            return try {
                // Fetch one more than the requested page needs, so we can tell whether
                // more matches exist after it.
                val probeLimit = (limit + offset + 1).toLong()
                val directoryId = args.stringOrNull("directory").let { dirArg ->
                    when {
                        // A missing or blank directory falls back to the supplied default. A name
                        // that matches no directory gives a null id rather than an error.
                        dirArg.isNullOrBlank() -> defaultDirectoryId()
                        else -> repository.fetchAllDirectories()
                            .firstOrNull {
                                // The first directory wins if its name matches case-insensitively
                                // or its path, ignoring a trailing slash, ends in that name as a
                                // whole segment.
                                it.name.equals(dirArg, ignoreCase = true) ||
                                    it.path.trimEnd('/').endsWith("/$dirArg")
                            }
                            ?.id
                    }
                }
                val all = repository.searchText(query, directoryId, language, probeLimit)
                if (all.isEmpty()) return "No results found for: $query"
                val page = all.drop(offset).take(limit)
                // Rows exist but all lie before the offset, so the total found is reported to
                // steer the caller back.
                if (page.isEmpty()) {
                    return "No results for \"$query\" at offset $offset (try a smaller offset; ${all.size} match(es) before it)."
                }
                buildString {
                    appendLine("Found ${page.size} result(s) for \"$query\" (offset $offset):")
                    appendLine()
                    page.forEach { appendLine("  ${it.fullPath}") }
                    // This works only because of the one-row probe. With limit 50 and offset 100,
                    // up to 151 rows are fetched; getting all 151 means 151 > 150, so the hint
                    // offers offset 150.
                    val hasMore = all.size > offset + limit
                    if (hasMore) {
                        val nextOffset = offset + limit
                        appendLine()
                        appendLine("Showing $limit of more matches. Pass `offset: $nextOffset` for more.")
                    }
                }
            } catch (e: CancellationException) { throw e }
              catch (e: Exception) { "Error searching code: ${e.message}" }
        }

        // These constants also feed the schema text, so the limits stated there stay in step.
        private companion object {
            const val DEFAULT_LIMIT = 50
            const val MAX_LIMIT = 500
        }
    }

}

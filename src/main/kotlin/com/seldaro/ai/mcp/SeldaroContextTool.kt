package com.seldaro.ai.mcp

import kotlinx.serialization.json.JsonObject

/**
 * Builds a context pack for the given `query` with [ContextPackService] and
 * returns it as a text result; this function is only the MCP dispatch adapter.
 */
suspend fun ToolDispatcherImpl.handleSeldaroContext(args: JsonObject?): ToolCallResult {
    val query = args?.stringOrNull("query")
    // A missing or empty query returns an error result rather than throwing.
    if (query.isNullOrEmpty()) return errorResult("Error: 'query' required")
    // Defaults are a budget of 8000, diff included, and a null directory passed to PackScope.of.
    val tokenBudget = args.intOrNull("token_budget") ?: 8000
    val includeDiff = args.booleanOrNull("include_diff") ?: true
    val scope = PackScope.of(args.stringOrNull("directory"))

    // A new service is built on every call from the dispatcher's dependencies.
    val service = ContextPackService(
        repository = repository,
        semanticSearch = semanticSearch,
        processRunner = processRunner,
    )
    val pack = service.buildPack(query = query, scope = scope, tokenBudget = tokenBudget, includeDiff = includeDiff)
    return textResult(pack)
}

/*
 * Forwards a pack request to the context pack service, passing the query before the scope and the
 * budget.
 */
package com.seldaro.ai.server

import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.PackScope

private suspend fun buildPack(
    service: ContextPackService,
    groundingScope: PackScope,
    query: String,
    budget: Int
) = service.buildPack(
    query,
    groundingScope,
    budget
)

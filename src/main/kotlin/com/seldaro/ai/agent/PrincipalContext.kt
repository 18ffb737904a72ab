package com.seldaro.ai.agent

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Read the current principal from the coroutine context.
 *
 * Returns null when no [Principal] is in scope.
 */
suspend fun currentPrincipal(): Principal? = coroutineContext[PrincipalElement.Key]?.principal

/**
 * Read the current principal, returning an [Principal.anonymous] sentinel
 * tagged with [surface] when no [PrincipalElement] is present.
 */
suspend fun requirePrincipal(surface: ToolSurfaceId = ToolSurfaceId.IN_APP): Principal =
    currentPrincipal() ?: Principal.anonymous(surface)

/**
 * Run [block] with [principal] in scope. All `suspend` work inside the lambda
 * sees [currentPrincipal] as [principal], including any nested
 * `coroutineScope { … }` blocks because they share the context.
 */
suspend fun <T> withPrincipal(principal: Principal, block: suspend CoroutineScope.() -> T): T =
    withContext(PrincipalElement(principal), block)

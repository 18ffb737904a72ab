/*
 * Suspends until the deferred approval decision completes, then returns that decision.
 */
package com.seldaro.ai.agent

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitApproval(deferred: CompletableDeferred<Boolean>): Boolean = deferred.await()

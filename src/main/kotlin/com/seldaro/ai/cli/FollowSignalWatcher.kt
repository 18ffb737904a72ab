/*
 * Turns a suspending wait on a follow signal into completion of a shared deferred that other
 * coroutines await.
 */
package com.seldaro.ai.cli

import kotlinx.coroutines.CompletableDeferred

/** Completes [stop] once [FollowSignal.awaitStop] returns. */
internal class FollowSignalWatcher(
    private val signal: FollowSignal,
    private val stop: CompletableDeferred<Unit>,
) {
    suspend operator fun invoke() {
        signal.awaitStop()
        stop.complete(Unit)
    }
}

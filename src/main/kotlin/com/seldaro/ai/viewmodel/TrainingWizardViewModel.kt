package com.seldaro.ai.viewmodel

import java.util.concurrent.CancellationException

/**
 * The wizard's runCatching: a [CancellationException] is rethrown so that
 * cancellation still reaches the coroutine scope; any other exception becomes
 * a failed [Result].
 */
suspend inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (ce: CancellationException) {
        // Swallowing this would let a cancelled job carry on as an ordinary failure.
        throw ce
    } catch (e: Exception) {
        // Only Exception is caught; Errors propagate unchanged.
        Result.failure(e)
    }

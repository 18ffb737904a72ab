package com.seldaro.ai.server

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * Drains [pieces] into [channel], closing it normally on success or with the failure on error (a
 * failure is forwarded, not thrown — the writer decides how it reaches the client). Rethrows only
 * on cancellation, after closing the channel with it.
 */
internal suspend fun CoroutineScope.streamPiecesCollect(pieces: Flow<String>, channel: Channel<String>) {
    // CancellationException is an Exception, so its catch must stay ahead of the general one.
    try {
        pieces.collect { channel.trySend(it) }
        // A normal close ends the writer's loop, which then sends [DONE].
        channel.close()
    } catch (cancelled: CancellationException) {
        // Closing with the cancellation makes the writer's loop throw it rather than keep waiting.
        channel.close(cancelled)
        throw cancelled
    } catch (failure: Exception) {
        // The channel carries the raw failure out; the writer translates it into a response.
        channel.close(failure)
    }
}

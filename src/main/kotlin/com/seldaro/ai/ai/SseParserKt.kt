@file:JvmName("SseParserKt")

package com.seldaro.ai.ai

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow

/**
 * Each call builds a new parser, so its id and retry state are not reachable from here.
 */
fun parseSseStream(channel: ByteReadChannel): Flow<SseEvent> =
    SseParser(channel).parseEvents()

/**
 * Hands the data of each event on this channel to [onData], in order, until the stream ends.
 */
suspend fun ByteReadChannel.parseSseStream(onData: suspend (String) -> Unit) =
    parseSseStream(this).collect { onData(it.data) }

@file:JvmName("SseParserKt")

package com.seldaro.ai.ai

import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.flow.Flow

/**
 * Each call builds a new parser, so its id and retry state are not reachable from here.
 */
fun parseSseStream(channel: ByteReadChannel): Flow<SseEvent> =
    SseParser(channel).parseEvents()

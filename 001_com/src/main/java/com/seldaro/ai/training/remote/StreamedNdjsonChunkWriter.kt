/*
 * Collects byte chunks into a write channel while adding their sizes to a shared counter, and
 * fails once the total passes the declared NDJSON length.
 */
package com.seldaro.ai.training.remote

import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Writes streamed NDJSON bytes, guarding the declared length. */
internal class StreamedNdjsonChunkWriter(
    private val written: Ref.LongRef,
    private val ndjson: RemoteTrainingController.StreamedNdjson,
    private val channel: ByteWriteChannel,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        written.element += value.size
        // Checked before the write, so an overflowing chunk never reaches the channel.
        if (written.element > ndjson.length) {
            throw RemoteTrainingController.lengthMismatch(ndjson.length, written.element)
        }
        channel.writeFully(value)
    }
}

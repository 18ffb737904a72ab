/*
 * Copies each byte chunk into a fixed array at a shared offset, and fails before any copy that
 * would pass the expected length.
 */
package com.seldaro.ai.training.remote

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Copies streamed bytes into [out], failing if they exceed [length]. */
internal class ChunkCopier(
    private val offset: Ref.IntRef,
    private val length: Long,
    private val out: ByteArray,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        // Example: offset 8, chunk size 4 and length 10 report 12 and copy nothing.
        if (offset.element + value.size > length) {
            throw RemoteTrainingController.lengthMismatch(length, offset.element.toLong() + value.size)
        }
        value.copyInto(out, offset.element)
        offset.element += value.size
    }
}

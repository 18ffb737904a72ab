/*
 * Adds each uploaded chunk's size to the running total held in the shared reference, then
 * publishes that total as uploading progress.
 */
package com.seldaro.ai.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

internal suspend fun TrainingWizardViewModel.onUploadChunk(
    sent: Ref.LongRef,
    name: String,
    length: Long,
    chunk: ByteArray,
) {
    sent.element += chunk.size
    _state.update {
        it.copy(progress = UploadProgress(name, UploadProgress.Phase.UPLOADING, sent.element, length))
    }
}

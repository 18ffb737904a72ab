/*
 * Hashes file bytes with SHA-256 as they are collected, publishing hashing progress after each
 * block, so one pass yields both the hash and the progress.
 */
package com.seldaro.ai.viewmodel

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.kotlincrypto.hash.sha2.SHA256

internal class UploadHashCollector(
    private val digest: SHA256,
    private val hashed: Ref.LongRef,
    private val viewModel: TrainingWizardViewModel,
    private val name: String,
    private val length: Long,
) : FlowCollector<ByteArray> {
    override suspend fun emit(value: ByteArray) {
        digest.update(value)
        // The count lives in a shared reference, so it keeps growing across emits.
        hashed.element += value.size
        viewModel._state.update {
            it.copy(progress = UploadProgress(name, UploadProgress.Phase.HASHING, hashed.element, length))
        }
    }
}

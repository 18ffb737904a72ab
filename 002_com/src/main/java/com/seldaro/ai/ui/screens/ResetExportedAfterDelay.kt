package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * If the exported flag is set, waits 1.5s and flips it back to false.
 */
private suspend fun resetExportedAfterDelay(exported: MutableState<Boolean>) {
    // When the flag is already false, this returns at once without waiting.
    if (exported.value) {
        delay(1500)
        exported.value = false
    }
}

/*
 * Sets a true exported flag back to false after 1.5 seconds; a false flag returns at once.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetExportedFlagAfterDelay(exported: MutableState<Boolean>) {
    if (exported.value) {
        // If the coroutine is cancelled during this wait, the flag stays true.
        delay(1500)
        exported.value = false
    }
}

package com.seldaro.ai.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Flashes a transient "Saved" indicator after a file write completes.
 *
 * The view-model reflects "currently writing" via [isSaving]; the screen-
 * level state [wasSaving] is the previous tick. When a write completes
 * (`wasSaving` true -> `isSaving` false) we briefly toggle [showSavedFlash]
 * to true and reset it after 1.5s. Afterwards the new [isSaving] is
 * recorded as the future previous tick.
 */
internal suspend fun flashSavedStatus(
    wasSaving: MutableState<Boolean>,
    isSaving: State<Boolean>,
    showSavedFlash: MutableState<Boolean>,
) {
    // Only the true-to-false edge flashes, so an ongoing save or an idle state shows nothing.
    if (wasSaving.value && !isSaving.value) {
        showSavedFlash.value = true
        // If the coroutine is cancelled during this delay, the flash stays shown and wasSaving
        // keeps its old value.
        kotlinx.coroutines.delay(1500)
        showSavedFlash.value = false
    }
    wasSaving.value = isSaving.value
}

/*
 * Clears cancelRequested only when it holds the non-null selected id, e.g. "a" and "a" gives null.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.runtime.MutableState

public suspend fun clearStaleCancel(selected: String?, cancelRequested: MutableState<String?>) {
    if (selected != null) {
        if (selected == cancelRequested.value) cancelRequested.value = null
    }
}

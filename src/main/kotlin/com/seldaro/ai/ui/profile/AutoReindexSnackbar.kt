/*
 * Picks the snackbar text from the toggle's new value, then suspends while the host shows it.
 */
package com.seldaro.ai.ui.profile

import androidx.compose.material3.SnackbarHostState

/** Surfaces an auto-reindex toggle's outcome. */
internal suspend fun showAutoReindexSnackbar(snackbarHost: SnackbarHostState, on: Boolean) {
    snackbarHost.showSnackbar(if (on) "Auto-reindex enabled" else "Auto-reindex paused")
}

package com.seldaro.ai.ui.profile

import androidx.compose.material3.SnackbarHostState

/**
 * Shows a snackbar naming the data folder that couldn't be opened.
 */
internal suspend fun showDataFolderErrorSnackbar(snackbarHost: SnackbarHostState, state: AccountScreenState) {
    // Suspends until the snackbar is dismissed or times out, so callers wait here.
    snackbarHost.showSnackbar("Couldn't open ${state.dataFolderPath}")
}

package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards [csv] to the dashboard's exportCsv together with the captured
 * clipboard callback, coroutine scope and snackbar host.
 */
internal class CostDashboardExportCsvFirst(
    private val copyToClipboard: (String) -> Unit,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    /**
     * Every call reuses the clipboard callback, scope and snackbar host captured at construction,
     * and csv is passed straight through.
     */
    override fun invoke(csv: String) = exportCsv(copyToClipboard, scope, snackbarHostState, csv)
}

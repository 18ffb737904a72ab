package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope

/**
 * Forwards [csv] to the dashboard's exportCsv together with the captured
 * clipboard callback, coroutine scope and snackbar host.
 */
internal class CostDashboardExportCsvSecond(
    private val copyToClipboard: (String) -> Unit,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    /**
     * Forwards exactly like CostDashboardExportCsvFirst, with the same fields and the same
     * exportCsv call.
     */
    override fun invoke(csv: String) = exportCsv(copyToClipboard, scope, snackbarHostState, csv)
}

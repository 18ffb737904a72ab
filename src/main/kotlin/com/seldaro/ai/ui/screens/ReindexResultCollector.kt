package com.seldaro.ai.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.seldaro.ai.viewmodel.ReindexResult

import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that surfaces one-shot re-index feedback as a Snackbar.
 *
 * [Started][ReindexResult.Started] shows no Snackbar.
 */
internal class ReindexResultCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<ReindexResult> {
    override suspend fun emit(value: ReindexResult) {
        val message = when (value) {
            is ReindexResult.Skipped -> "Re-index skipped — ${value.reason}"
            is ReindexResult.Failed -> "Re-index failed — ${value.reason}"
            is ReindexResult.Started -> null
        }
        // showSnackbar suspends until the Snackbar is dismissed, so each result holds back the
        // flow until the previous message is gone.
        if (message != null) snackbarHostState.showSnackbar(message)
    }
}

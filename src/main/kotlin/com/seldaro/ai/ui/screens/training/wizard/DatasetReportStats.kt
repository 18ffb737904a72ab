/*
 * Renders parts of the wizard's dataset step: the radio list of retrain data options, the stat
 * tiles of a dataset report, and the one-line text of a dataset issue. The stats function is an
 * extension on FlowRowScope, so its tiles wrap with the row that calls it. issueText gives the
 * line format that DatasetReportView uses when copying issues.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.seldaro.ai.training.DatasetIssue
import com.seldaro.ai.training.DatasetReport
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.MetricStat
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.viewmodel.RetrainDataOption
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardOption
import com.seldaro.ai.viewmodel.WizardUiState

// Options are locked while a retrain dataset is being composed.
@Composable
internal fun ColumnScope.RetrainDataPanelContent(state: WizardUiState, vm: TrainingWizardViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
        RetrainDataOption.entries.forEach { opt ->
            val o = WizardOption(opt.name, opt.label, enabled = state.composing == null, detail = opt.detail)
            // Only the already composed option shows as selected, not the one still composing.
            OptionRadio(o, state.composed == opt, "retrain", onSelect = { vm.useRetrainData(opt) })
        }
        // While an option is composing, a loading row names it in lower case.
        state.composing?.let { LoadingState(label = "Composing ${it.label.lowercase()} on the host…") }
    }
}

@Composable
internal fun FlowRowScope.DatasetReportStats(report: DatasetReport) {
    // Rows and Valid always show; every later tile depends on a nullable report field.
    MetricStat("Rows", report.rows.toString())
    MetricStat("Valid", report.rowsValid.toString())
    // Metrics the report leaves null are left out entirely, not shown as zero.
    report.duplicates?.let { MetricStat("Duplicates", it.toString()) }
    // With a null maxSeqLen the label reads "Over max tokens"; with 2048 it reads "Over 2048
    // tokens".
    report.overMaxSeqLen?.let { MetricStat("Over ${report.maxSeqLen ?: "max"} tokens", it.toString()) }
    report.leakage?.let { MetricStat("Train/eval overlap", it.toString()) }
    report.tokens?.p95?.let { MetricStat("Tokens p95", it.toString()) }
}

internal fun issueText(i: DatasetIssue): String =
    (i.line?.let { "line $it: " } ?: "") + "${i.code}: ${i.message}"

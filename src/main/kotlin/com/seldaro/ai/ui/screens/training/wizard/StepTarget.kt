/*
 * Renders the target step of the training wizard from a WizardUiState and sends every user choice
 * back to the TrainingWizardViewModel. It starts with the host cards. Next, the capability
 * report's Loadable state decides whether a loading message, a failure banner or the full panel
 * appears. Only a ready report reveals the setup controls, the setup progress, the backend radios
 * and the "/runtime" issues. setupSizeNote supplies the download estimate quoted in the setup
 * caption.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.OptionRadio
import com.seldaro.ai.ui.screens.training.components.CapabilityPanel
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

/**
 * Target step of the training wizard: where the run happens, what that host can do, runtime setup
 * when it is needed, and the backend choice.
 */
@Composable
fun StepTarget(
    state: WizardUiState,
    vm: TrainingWizardViewModel,
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onAddTarget: (() -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        SectionLabel("Train on")

        // ── Where it runs: one card per host, plus "Add remote target…" when offered.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            for (host in hosts) {
                // A card is marked selected when its host equals state.host, so the pill follows
                // the view model's state rather than the last click.
                val selected = host == state.host
                PanelCard(
                    modifier = Modifier
                        .widthIn(min = 200.dp)
                        .testTag("ai.training.host.${host.key}"),
                    onClick = { vm.selectHost(host) },
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                        Text(env.label(host), color = AiTheme.colors.textPrimary, style = AiTheme.type.bodyStrong)
                        if (selected) StatusPill("selected", AiStatus.Info)
                    }
                }
            }
            // The "Add remote target…" button appears only when the caller passes a non-null
            // callback.
            onAddTarget?.let {
                GhostButton("Add remote target…", it, modifier = Modifier.testTag("ai.training.addTarget"), leadingIcon = Icons.Default.Add)
            }
        }

        // ── What the host can really do, and what it takes to do it here.
        when (val caps = state.capabilities) {
            // Idle and Loading show the same message, and its label names state.host rather than
            // any particular card.
            Loadable.Idle, Loadable.Loading -> LoadingState(label = "Asking ${env.label(state.host)} what it can train…")
            is Loadable.Failed -> FailureBanner(caps.failure, onRetry = { vm.loadCapabilities(true) })
            is Loadable.Ready -> {
                val report = caps.value
                CapabilityPanel(report)

                Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
                    // This is true only while a setup exists and has not finished. A null setup
                    // gives false, so the button stays enabled.
                    val setupRunning = state.setup?.finished == false
                    // Setup is offered until the runtime is ready and at least one backend is verified.
                    val needsSetup = report.runtime.state != "ready" || report.backends.none { it.verified == true }
                    // setupRunning disables the setup button and shows it as loading. A backend
                    // whose verified is null counts as unverified, because the test is `== true`.
                    if (needsSetup) {
                        PrimaryButton(
                            text = "Set up training",
                            onClick = vm::setupRuntime,
                            modifier = Modifier.testTag("ai.training.setupRuntime"),
                            enabled = !setupRunning,
                            loading = setupRunning,
                            leadingIcon = Icons.Default.Build,
                        )
                        // The size text comes from setupSizeNote, so the report's accelerators and
                        // OS decide the estimate.
                        Caption("Downloads " + setupSizeNote(report) + " once, then proves each method with a tiny training run.")
                    }
                    // Re-check passes true to loadCapabilities, the same argument the failure
                    // banner's retry uses.
                    GhostButton("Re-check", { vm.loadCapabilities(true) }, leadingIcon = Icons.Default.Refresh, size = AiButtonSize.Compact)
                }

                // Runtime setup progress, as reported by the runtime.
                state.setup?.let { setup ->
                    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                        val total = setup.total
                        val done = setup.done
                        if (!setup.finished) {
                            // The bar is determinate only when total is positive and done is
                            // known, which avoids dividing by zero. For example, done 30 and total
                            // 120 gives 0.25. coerceIn keeps the value within 0 to 1 if done
                            // passes total.
                            if (total != null && total > 0 && done != null) {
                                LinearProgressIndicator(progress = { (done.toFloat() / total).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth(), color = AiTheme.colors.accent, trackColor = AiTheme.colors.borderSubtle)
                            } else {
                                // Without a usable total or done count, the bar is indeterminate.
                                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = AiTheme.colors.accent, trackColor = AiTheme.colors.borderSubtle)
                            }
                        }
                        // Null parts are dropped and the rest are joined with " · ". The phase has
                        // underscores turned into spaces. For example, phase "fetch_wheels", unit
                        // "files", done 3 and total null give "fetch wheels · 3 of ? files". The
                        // dash and detail are added after "Setup" and the state only when the
                        // detail is non-empty.
                        Caption(
                            listOfNotNull(
                                setup.phase?.replace('_', ' '),
                                setup.what,
                                done?.let { d ->
                                    if (setup.unit == "bytes") "${TrainingFormat.bytes(d)} of ${TrainingFormat.bytes(total)}" else "$d of ${total ?: "?"} ${setup.unit ?: ""}".trim()
                                },
                            ).joinToString(" · ").let { detail ->
                                buildString { append("Setup "); append(setup.state.wire); if (detail.isNotEmpty()) append(" — $detail") }
                            },
                        )
                        // Retrying from this banner runs setupRuntime again rather than reloading
                        // capabilities.
                        setup.failure?.let { FailureBanner(it, onRetry = vm::setupRuntime) }
                    }
                }

                // ── Backend: the options the chosen host's report offers.
                SectionLabel("Backend")
                // A null value means no backend has been written to the draft, and the radios then
                // show "auto" as chosen.
                val written = state.draft[SpecLenses.BACKEND]
                val chosen = written ?: "auto"
                for (option in WizardOptions.backends(report)) {
                    OptionRadio(
                        option = option,
                        selected = option.value == chosen,
                        group = "backend",
                        onSelect = {
                            if (option.value != "auto" || written != null) {
                                // Picking "auto" while nothing is written dispatches nothing, so
                                // the draft stays unset. Any other option, or "auto" after an
                                // explicit value, writes the choice.
                                vm.dispatch(WizardAction.SetBackend(option.value))
                            }
                        },
                    )
                }
                // Issues for the "/runtime" path are listed under the backend options.
                FieldIssues("/runtime", state.issues)
            }
        }
    }
}

/** Rough download size of the runtime setup, chosen from the report's accelerators and OS. */
fun setupSizeNote(report: CapabilityReport?): String {
    // This is false when the report is null or has no accelerator of kind "cuda".
    val hasCuda = report?.accelerators?.any { it.kind == "cuda" } == true
    // The order matters: a CUDA accelerator wins over the OS check, so a "macos" host reporting
    // CUDA gets the CUDA estimate. A null report falls through to the generic text.
    return when {
        hasCuda -> "about 7–10 GB (Python, PyTorch with CUDA, llama.cpp)"
        report?.host?.os == "macos" -> "about 3–4 GB (Python, MLX, llama.cpp)"
        else -> "several GB (Python, the training packages, llama.cpp)"
    }
}

/*
 * Renders a capability report as one card, stacked in fixed order: runtime and platform pills, one
 * block per backend, then host accelerators, memory, disk, GPU lease, llama.cpp and warnings. It
 * holds no state and reads every value from the report passed in, so it redraws from whatever
 * report the caller supplies. Backend pill text, pill status and reason lines all come from
 * BackendStatusText. Optional fields are filtered with listOfNotNull, and a fallback phrase is
 * shown when nothing remains.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.KeyValueRow
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingFormat
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.WizardLabels

/**
 * Host + backend capability block.
 *
 * Shows the runtime and platform verification pills, each backend with its
 * status pill via [BackendStatusText], then the host's accelerators, memory,
 * disk, GPU lease, llama.cpp setup and any reported warnings.
 */
@Composable
fun CapabilityPanel(report: CapabilityReport, modifier: Modifier = Modifier) {
    val colors = AiTheme.colors
    PanelCard(
        modifier = modifier.fillMaxWidth(),
        title = hostTitle(report),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            // The runtime helper returns a pair: the first part is the pill label and the second
            // is its status.
            val (runtimeText, runtimeStatus) = BackendStatusText.runtime(report)
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(label = runtimeText, status = runtimeStatus)
                // The pill appears only when platformVerification is non-null. Only the exact
                // string "verified-on-hardware" gets Success, and any other value gets Warning.
                // Hyphens become spaces in the label, so that value reads "verified on hardware".
                report.host.platformVerification?.let { status ->
                    StatusPill(
                        label = status.replace('-', ' '),
                        status = if (status == "verified-on-hardware") AiStatus.Success else AiStatus.Warning,
                    )
                }
            }
            SectionLabel("Backends")
            // With no backends, this caption stands in for the loop below, so the Backends label
            // is never left empty.
            if (report.backends.isEmpty()) {
                Text(
                    text = "The host reported no training backends.",
                    style = AiTheme.type.caption,
                    color = colors.textSecondary,
                )
            }
            // Each backend block is tagged with its id for UI tests, so two backends with the same
            // id share a tag.
            report.backends.forEach { backend ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("ai.training.capability.backend.${backend.id}"),
                    verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = WizardLabels.backend(backend.id),
                            style = AiTheme.type.bodyStrong,
                            color = colors.textPrimary,
                        )
                        StatusPill(
                            label = BackendStatusText.label(backend),
                            status = BackendStatusText.status(backend),
                        )
                        // The profile caption is shown only when the backend reports one.
                        backend.profile?.let {
                            Text(it, style = AiTheme.type.caption, color = colors.textTertiary)
                        }
                    }
                    // A reason line is added only when BackendStatusText.reason yields text for
                    // this backend.
                    BackendStatusText.reason(backend)?.let {
                        Text(it, style = AiTheme.type.caption, color = colors.textSecondary)
                    }
                }
            }
            SectionLabel("Host")
            // The key is the accelerator kind in upper case. The value joins whichever parts are
            // present: name "X", compute capability "8.0" and no driver give "X · cc 8.0". If all
            // three are missing, it shows "unknown device".
            report.accelerators.forEach { accelerator ->
                KeyValueRow(
                    key = accelerator.kind.uppercase(),
                    value = listOfNotNull(
                        accelerator.name,
                        accelerator.computeCapability?.let { "cc $it" },
                        accelerator.driver?.let { "driver $it" },
                    ).joinToString(" · ").ifEmpty { "unknown device" },
                )
            }
            // The text always opens with free and total memory, then adds optional suffixes in a
            // fixed order. Because unified is a nullable Boolean, both null and false leave out
            // "(unified)".
            KeyValueRow(
                key = "Memory",
                value = buildString {
                    append(TrainingFormat.bytes(report.memory.availableBytes))
                    append(" free of ").append(TrainingFormat.bytes(report.memory.totalBytes))
                    if (report.memory.unified == true) append(" (unified)")
                    report.memory.reserveBytes?.let { append(" · reserve ").append(TrainingFormat.bytes(it)) }
                    report.memory.guard?.let { append(" · guard ").append(it) }
                },
            )
            KeyValueRow(key = "Disk free", value = TrainingFormat.bytes(report.disk.freeBytes))
            // The lease holder is kept in a local value so the null check below lets its fields be
            // read without further null handling.
            val heldBy = report.gpuLease.heldBy
            // Only shared == false adds the per-user note, while null shares the plain "free"
            // text. For a held lease, missing job, user and pid parts are dropped, and if all
            // three are missing it shows "another process".
            KeyValueRow(
                key = "GPU lease",
                value = if (heldBy == null) {
                    "free" + if (report.gpuLease.shared == false) " (per-user scope)" else ""
                } else {
                    "held by " + listOfNotNull(
                        heldBy.job?.let { "job $it" },
                        heldBy.user?.let { "user $it" },
                        heldBy.holderPid?.let { "pid $it" },
                    ).joinToString(", ").ifEmpty { "another process" }
                },
            )
            // This row appears only when llama is present. The reason text is used only when tag,
            // variant, device and verified are all null.
            report.llama?.let { llama ->
                KeyValueRow(
                    key = "llama.cpp",
                    value = listOfNotNull(
                        llama.tag,
                        llama.variant,
                        llama.device,
                        llama.verified?.let { if (it) "verified" else "unverified" },
                    ).joinToString(" · ").ifEmpty { llama.reason ?: "not set up" },
                )
            }
            // Each warning is one caption: message and hint are joined with a dash when both
            // exist, or either one is shown alone.
            report.warnings.forEach { warning ->
                Text(
                    text = listOfNotNull(warning.message, warning.hint).joinToString(" — "),
                    style = AiTheme.type.caption,
                    color = colors.warning.fg,
                )
            }
        }
    }
}

/**
 * Builds the card title from the host's name, OS and arch, skipping null parts. It falls back to
 * "Training host" when all three are null.
 */
private fun hostTitle(report: CapabilityReport): String {
    val host = report.host
    return listOfNotNull(host.name, host.os, host.arch).joinToString(" · ").ifEmpty { "Training host" }
}

/*
 * Shows a licence-acceptance dialog for the first model-download gate the controller has queued.
 * The host collects the controller's licenseGates state, takes its head and counts the rest, then
 * passes the dialog callbacks that accept or decline by the entry's id. The dialog holds only its
 * per-gate checkbox state and reaches the controller solely through those callbacks. A licence of
 * UNKNOWN changes the title and body text and adds a second required checkbox. LicenseCheckRow
 * joins a checkbox and its sentence into one accessible item.
 */
package com.seldaro.ai.ui.screens.models

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.ModelLicenseGate
import com.seldaro.ai.engine.ModelResourcePolicy.formatBytes
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme

/**
 * Puts up the download-licence prompt the controller is waiting on, if there is one.
 *
 * Driven by `ModelDownloadController.licenseGates`; only the first gate in the queue is shown.
 */
@Composable
fun CuratedLicenseGateHost(controller: ModelDownloadController) {
    // Recomposes on every new queue value, so the dialog always reflects whatever gate is at the
    // head at that moment.
    val queue by controller.licenseGates.collectAsState()
    // With an empty queue the host returns before composing anything, so no dialog appears.
    val gate = queue.firstOrNull() ?: return
    // For a queue of three gates this gives 2, shown below as "2 more models need a decision after
    // this one."
    val remaining = queue.size - 1

    // Callbacks are kept per controller and gate, not rebuilt on every recomposition.
    val onAccept = remember(controller, gate) { { controller.acceptLicense(gate.entry.id) } }
    // The same decline callback serves both the dialog's dismiss request and the Skip button, so
    // closing the dialog any way counts as declining.
    val onDismiss = remember(controller, gate) { { controller.declineLicense(gate.entry.id) } }

    CuratedLicenseGateDialog(
        gate = gate,
        remaining = remaining,
        onAccept = onAccept,
        onDismiss = onDismiss,
    )
}

/**
 * Takes the gate and callbacks as plain parameters, so it can render without a controller.
 */
@Composable
internal fun CuratedLicenseGateDialog(
    gate: ModelLicenseGate,
    remaining: Int,
    onAccept: () -> Unit,
    onDismiss: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // Only UNKNOWN counts as undeclared; any other licence, even one without a URL, takes the
    // single-checkbox path.
    val undeclared = gate.license == ModelLicense.UNKNOWN

    // Both confirmations reset for each gate; the second one is only asked when no licence is
    // declared.
    var acceptedTerms by remember(gate) { mutableStateOf(false) }
    var acceptedRisk by remember(gate) { mutableStateOf(false) }
    // Declared licence: the first box alone enables Accept. Undeclared: both are needed, so with
    // only the terms box ticked canProceed is false and the button stays disabled.
    val canProceed = acceptedTerms && (!undeclared || acceptedRisk)

    // onAccept is reached only through the confirm button, which is disabled until canProceed
    // holds.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (undeclared) "No licence declared" else "Accept ${gate.license.display}",
                style = AiTheme.type.title,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                Text(
                    text = if (undeclared) {
                        "${gate.entry.displayName} ships in the bundled catalogue, but the repository " +
                            "it is fetched from declares no licence. Being on our list is not a review of " +
                            "its terms — we do not know what you may do with its output."
                    } else {
                        "${gate.entry.displayName} is distributed under ${gate.license.display}. " +
                            "Being in the bundled catalogue is not a grant of rights, and it is not a " +
                            "legal review: read the terms and decide for yourself."
                    },
                    color = AiTheme.colors.textSecondary,
                    style = AiTheme.type.body,
                )

                // The size comes from the entry's sizeBytes, rendered through
                // ModelResourcePolicy.formatBytes.
                Text(
                    text = "${formatBytes(gate.entry.sizeBytes)} download · installs to this machine only · nothing is sent anywhere.",
                    color = AiTheme.colors.textTertiary,
                    style = AiTheme.type.codeSmall,
                )

                // At most one link button appears, and the licence URL takes precedence when
                // present.
                gate.license.url?.let { url ->
                    GhostButton(text = "Read the licence", onClick = remember(uriHandler, url) { { uriHandler.openUri(url) } })
                }
                // The repository link is offered only as a fallback when the licence has no URL;
                // if both are null, no link is shown.
                if (gate.license.url == null) {
                    gate.entry.sourceUrl?.let { url ->
                        GhostButton(text = "Open the repository", onClick = remember(uriHandler, url) { { uriHandler.openUri(url) } })
                    }
                }

                // Unticking writes false back, so canProceed can turn false again after being
                // true.
                LicenseCheckRow(
                    checked = acceptedTerms,
                    label = if (undeclared) {
                        "I understand no licence terms were provided with these weights."
                    } else {
                        "I have read and accept the licence for this model."
                    },
                    onCheckedChange = { value: Boolean -> acceptedTerms = value },
                )

                if (undeclared) {
                    LicenseCheckRow(
                        checked = acceptedRisk,
                        label = "I accept responsibility for how I use them. This will be asked every time.",
                        onCheckedChange = { value: Boolean -> acceptedRisk = value },
                    )
                }

                // rememberable is used here only to show this note; it does not change which
                // checkboxes are required.
                if (!gate.rememberable) {
                    Text(
                        "This answer is not remembered.",
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.codeSmall,
                    )
                }

                // Pluralises on the count: 1 gives "1 more model needs", 2 gives "2 more models
                // need".
                if (remaining > 0) {
                    Text(
                        "$remaining more model${if (remaining == 1) " needs" else "s need"} a decision after this one.",
                        color = AiTheme.colors.textTertiary,
                        style = AiTheme.type.codeSmall,
                    )
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Accept and install",
                onClick = onAccept,
                enabled = canProceed,
            )
        },
        dismissButton = {
            GhostButton(text = "Skip", onClick = onDismiss)
        },
    )
}

@Composable
private fun LicenseCheckRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
) {
    // The row is merged and described with the label, and the label text's own semantics are
    // cleared so a screen reader announces the sentence once, together with the checkbox.
    val describeIt = remember(label) { { props: SemanticsPropertyReceiver -> props.contentDescription = label } }
    // An empty property block passed to clearAndSetSemantics strips the Text's own semantics
    // without adding any, leaving the Row's description as the only announcement.
    val hideTheGlyph = remember { { _: SemanticsPropertyReceiver -> } }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true, properties = describeIt),
    ) {
        // Only the Checkbox carries a change handler; neither the Row nor the label has a click
        // modifier.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        // weight(1f) lets the label fill the width left beside the checkbox and wrap there.
        Text(
            text = label,
            color = AiTheme.colors.textPrimary,
            style = AiTheme.type.caption,
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics(hideTheGlyph),
        )
    }
}

/*
 * Shows a dialog that collects a model path on a host, works out what kind of model it holds, and
 * starts an import through the training controller. The path and directory flag drive a launched
 * effect that lists a folder and reads its config.json. That result feeds ImportHints, which gives
 * the shape, the default mode and any blocker on each recomposition. On confirm, the current state
 * is packed into a request and handed to importModelAndReport in a coroutine, along with setters
 * for the in-flight flag and the failure banner. ModeChoice and CheckRow are row helpers in which
 * the whole row, not just the control, takes the click.
 */
package com.seldaro.ai.ui.screens.training.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.ImportMode
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.StartResult
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.Caption as TrainingCaption
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Dialog for importing a model the host already has. The path is typed or pasted; when a
 * [FileSystem] is available, file and folder pickers are offered as well. Shape hints (see
 * [ImportHints.shape]) explain what was detected, the copy-vs-reference default comes from
 * [ImportHints.defaultMode], and the display name is optional.
 */
@Composable
fun ImportModelDialog(
    controller: TrainingController,
    hostLabel: String,
    fileSystem: FileSystem?,
    onDismiss: () -> Unit,
    onStarted: (StartResult) -> Unit,
    initialPath: String = "",
) {
    // This scope belongs to the composition, so picker and import coroutines started here are
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    var path by remember { mutableStateOf(initialPath) }
    // Whether the path is a directory; null while unknown. A non-GGUF initial path is taken
    // to be a folder.
    var isDirectory by remember { mutableStateOf(if (initialPath.isBlank()) null else !ImportHints.isGgufPath(initialPath)) }
    // Only the launched effect fills this, and it is reset on every change of path or isDirectory,
    // so a listing from an earlier path never feeds the shape of a new one.
    var configJson by remember { mutableStateOf<String?>(null) }
    var fileNames by remember { mutableStateOf<List<String>>(emptyList()) }
    // Picking or typing a path sets this back to null, so a pinned choice does not carry over to a
    // different path.
    var mode by remember { mutableStateOf<ImportMode?>(null) }   // null = use the default mode
    var name by remember { mutableStateOf("") }
    // Passed to the blocker check and sent as acceptLicense, so the import stays disabled until it
    // is ticked whenever the blocker depends on it.
    var ownershipAttested by remember { mutableStateOf(false) }
    // Defaults to on; the checkbox appears only for HF_FOLDER, but the value is passed into every
    // request together with the shape.
    var convert by remember { mutableStateOf(true) }
    // While true, the confirm button shows loading and cannot be clicked, Cancel is disabled, and
    // outside-click dismissal is ignored.
    var inFlight by remember { mutableStateOf(false) }
    // Shown as a dismissible banner; cleared at the start of each new attempt or when the banner
    // is dismissed.
    var failure by remember { mutableStateOf<JobFailure?>(null) }

    // For a directory path, list it and read its config.json so the shape can be inferred.
    // No filesystem, no read.
    LaunchedEffect(path, isDirectory) {
        // Clear first, so that an early return below still leaves no stale listing behind.
        configJson = null
        fileNames = emptyList()
        val fs = fileSystem ?: return@LaunchedEffect
        // Editing the text sets isDirectory to null unless the path is a GGUF file, so a typed
        // folder path is never listed. Only a picked folder, or a non-GGUF initial path, gets a
        // listing and a config read.
        if (isDirectory != true || path.isBlank()) return@LaunchedEffect
        // A path with backslashes and no forward slash, such as C:\models\x, joins with a
        // backslash; /home/m/x or a mixed C:\a/b joins with a forward slash. Trailing separators
        // are trimmed first, so /m/x/ becomes /m/x/config.json.
        val separator = if (path.contains('\\') && !path.contains('/')) "\\" else "/"
        try {
            fileNames = fs.listDirectory(path).map { it.name }
            configJson = fs.readFile(path.trimEnd('/', '\\') + separator + "config.json")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed listing or a missing config.json only leaves the shape undetected.
        }
    }

    // Recomputed on every recomposition from the current state rather than stored, so it always
    // matches the path shown.
    val shape = ImportHints.shape(
        path = path, isDirectory = isDirectory, configJson = configJson, fileNames = fileNames,
    )
    // With mode null the default for the shape and path is used; clicking Reference pins REFERENCE
    // until the path changes again.
    val effectiveMode = mode ?: ImportHints.defaultMode(shape, path)
    // A non-null blocker disables Import and is also shown as a caption near the bottom of the
    // dialog.
    val blocker = ImportHints.blocker(path, shape, ownershipAttested)
    val canImport = blocker == null && !inFlight

    // File/folder pickers only exist with a host filesystem behind the session.
    val canPick = fileSystem != null
    // If the picker returns null, for example when the user cancels it, the current path and flags
    // are left untouched; a picked file is marked as not a directory without any check.
    fun pickFile() {
        scope.launch {
            val picked = fileSystem?.pickFile("Select a GGUF model file", listOf("gguf"))
            if (picked != null) {
                path = picked
                isDirectory = false
                mode = null
            }
        }
    }
    // A picked folder is marked as a directory, which lets the launched effect list it and read
    // its config.json.
    fun pickFolder() {
        scope.launch {
            val picked = fileSystem?.pickDirectory("Select a Hugging Face model folder")
            if (picked != null) {
                path = picked
                isDirectory = true
                mode = null
            }
        }
    }

    // The confirm handler snapshots path, mode, name, licence, convert and shape into one request
    // at click time, sets inFlight before launching so a second click cannot start another import,
    // and leaves clearing inFlight and reporting failure to importModelAndReport through the
    // setters it receives.
    AlertDialog(
        onDismissRequest = { if (!inFlight) onDismiss() },
        modifier = Modifier.testTag("ai.training.import.dialog"),
        title = {
            Text(
                text = "Import model to $hostLabel",
                style = AiTheme.type.heading,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            ) {
                // Without a filesystem, a hint about the host's allowed roots replaces the picker
                // buttons.
                if (canPick) {
                    Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
                        SecondaryButton(
                            text = "Choose file…",
                            onClick = { pickFile() },
                            leadingIcon = Icons.Default.Description,
                            size = AiButtonSize.Compact,
                            modifier = Modifier.testTag("ai.training.import.pickFile"),
                        )
                        SecondaryButton(
                            text = "Choose folder…",
                            onClick = { pickFolder() },
                            leadingIcon = Icons.Default.Folder,
                            size = AiButtonSize.Compact,
                            modifier = Modifier.testTag("ai.training.import.pickFolder"),
                        )
                    }
                } else {
                    Text(
                        text = "Type the path of the file or folder on $hostLabel " +
                            "(inside its allowed roots).",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                // Each keystroke resets the directory flag and any pinned mode. A path ending as a
                // GGUF file counts as a file; anything else is unknown, so no listing runs.
                OutlinedTextField(
                    value = path,
                    onValueChange = {
                        path = it
                        isDirectory = if (ImportHints.isGgufPath(it)) false else null
                        mode = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("ai.training.import.path"),
                    singleLine = true,
                    textStyle = AiTheme.type.code,
                    label = { Text("Path on $hostLabel") },
                )
                // The UNKNOWN caption is skipped for a blank path, so an empty dialog shows no
                // format text.
                when (shape) {
                    ImportShape.GGUF_FILE -> Caption(
                        "GGUF model file — ready for chat once imported.",
                    )
                    ImportShape.HF_FOLDER -> Caption(
                        "Hugging Face folder — becomes a training base (merged_hf).",
                    )
                    // MLX folders get the refusal banner below instead of a caption.
                    ImportShape.MLX_FOLDER -> Unit
                    ImportShape.UNKNOWN -> if (path.isNotBlank()) Caption(
                        "The host will detect the format when it imports.",
                    )
                }
                // This banner has no dismiss action, so it stays for as long as the shape is
                // MLX_FOLDER.
                if (shape == ImportShape.MLX_FOLDER) {
                    FailureBanner(
                        FailureCodes.failure(
                            code = "mlx_dir_not_importable",
                            message = "This is an MLX-format folder, which cannot be imported " +
                                "in this version.",
                        ),
                    )
                }

                // Selection follows effectiveMode, so the default appears selected even before the
                // user chooses anything.
                ModeChoice(
                    title = "Copy into the model library",
                    detail = "a real copy; the original can move or change afterwards",
                    selected = effectiveMode == ImportMode.COPY,
                    onSelect = { mode = ImportMode.COPY },
                    tag = "ai.training.import.copy",
                )
                ModeChoice(
                    title = "Reference in place",
                    detail = "no copy; served only while the file stays where it is " +
                        "and unchanged",
                    selected = effectiveMode == ImportMode.REFERENCE,
                    onSelect = { mode = ImportMode.REFERENCE },
                    tag = "ai.training.import.reference",
                )
                // This warning depends only on the path and shows whichever mode is selected; it
                // does not change the mode.
                if (ImportHints.copyRecommended(path)) {
                    Caption(
                        "Copy recommended: this path is on a removable or network volume.",
                        AiStatus.Warning,
                    )
                }

                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = AiTheme.type.body,
                    label = { Text("Display name (optional)") },
                )

                // The convert value is kept when the shape changes away from HF_FOLDER and back,
                // because only the row is hidden.
                if (shape == ImportShape.HF_FOLDER) {
                    CheckRow(
                        title = "Convert for chat (q4_k_m)",
                        detail = "needs the convert runtime (≈1.5 GB, downloaded once on the host)",
                        checked = convert,
                        onChange = { convert = it },
                        tag = "ai.training.import.convert",
                    )
                }
                CheckRow(
                    title = "I have the right to use this model file",
                    detail = "recorded as a user-supplied licence",
                    checked = ownershipAttested,
                    onChange = { ownershipAttested = it },
                    tag = "ai.training.import.license",
                )

                failure?.let {
                    FailureBanner(failure = it, onDismiss = { failure = null })
                }
                // MLX folders are excluded because their banner already explains the refusal, and
                // blank paths are excluded so an empty form shows no blocker text.
                if (blocker != null && path.isNotBlank() && shape != ImportShape.MLX_FOLDER) {
                    Caption(blocker)
                }
            }
        },
        confirmButton = {
            PrimaryButton(
                text = "Import",
                enabled = canImport,
                loading = inFlight,
                onClick = {
                    inFlight = true
                    failure = null
                    val request = ImportHints.request(
                        path = path,
                        mode = effectiveMode,
                        name = name,
                        acceptLicense = ownershipAttested,
                        convert = convert,
                        shape = shape,
                    )
                    scope.launch { importModelAndReport(controller, request, onStarted, { inFlight = it }) { failure = it } }
                },
                modifier = Modifier.testTag("ai.training.import.confirm"),
            )
        },
        dismissButton = {
            SecondaryButton(
                text = "Cancel",
                onClick = onDismiss,
                enabled = !inFlight,
            )
        },
    )
}

/**
 * Forwards to the training screen's Caption, so this dialog's captions share its look; the status
 * is optional.
 */
@Composable
private fun Caption(text: String, status: AiStatus? = null) = TrainingCaption(text, status)

/**
 * The whole row is selectable with radio semantics, so tapping the text selects the option as
 * well.
 */
@Composable
private fun ModeChoice(
    title: String,
    detail: String,
    selected: Boolean,
    tag: String,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // onClick is null so the row alone handles the click, and one tap is never handled twice.
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}

/**
 * The whole row toggles with checkbox semantics, and onChange receives the new checked value.
 */
@Composable
private fun CheckRow(
    title: String,
    detail: String,
    checked: Boolean,
    tag: String,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // With onCheckedChange null the checkbox only draws the state, and the row's toggleable
        // handles the input.
        Checkbox(checked = checked, onCheckedChange = null)
        Column {
            Text(title, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            Text(detail, style = AiTheme.type.caption, color = AiTheme.colors.textSecondary)
        }
    }
}

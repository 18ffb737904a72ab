/*
 * Renders the local model registry as a card of rows and turns each row's buttons into registry
 * jobs, cross-screen requests or a confirmation dialog. Records and the quarantined list are
 * collected from the environment's registry flows, so the card recomposes whenever either changes.
 * Convert, re-hash and remove go through runJob, which writes the shared busyId, failure and
 * notice state that every row reads back for its banners and button states. Chat, compare and
 * retrain only post a TrainingRequest, and the import dialog opens from the header button or from
 * a dropped file path.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.ModelTraining
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Transform
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.ModelKind
import com.seldaro.ai.engine.registry.ModelLocation
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.DangerButton
import com.seldaro.ai.ui.components.ErrorBanner
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.components.ImportModelDialog
import com.seldaro.ai.ui.screens.training.components.LineageChain
import com.seldaro.ai.ui.screens.training.components.LineageChainModel
import com.seldaro.ai.ui.screens.training.components.LineageFacts
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.failureOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The user's model registry: lists imported, trained and converted models with their
 * per-model actions (chat, compare, convert, retrain, re-hash, locate, lineage, remove),
 * whose availability comes from [RegistryBadges], plus the import dialog.
 */
@Composable
fun ModelRegistrySection(env: TrainingEnvironment, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The local host's controller serves convert, locate, remove, lineage lookups and the import
    // dialog alike.
    val controller = env.controllerFor(TrainingHost.Local)
    val records by env.registry.records.collectAsState()
    val quarantined by env.registry.quarantined.collectAsState()
    var importOpen by remember { mutableStateOf(false) }
    var droppedImport by remember { mutableStateOf("") }
    // Holds a single record id, so at most one row shows its lineage chain at a time.
    var expanded by remember { mutableStateOf<String?>(null) }
    var failure by remember { mutableStateOf<JobFailure?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Key of the running action, such as "convert:<id>"; while set, rows disable their gated
    // buttons and the matching one shows a spinner.
    var busyId by remember { mutableStateOf<String?>(null) }
    // A non-null record here opens the removal confirmation dialog below the card.
    var confirmRemove by remember { mutableStateOf<LocalModelRecord?>(null) }

    // Rows are built from RegistryBadges.listed(records), while the full records list still goes
    // to each row so its lineage chain can resolve related models.
    val listed = RegistryBadges.listed(records)
    // The first path dropped on the registry opens the import dialog prefilled with it.
    val dropTarget = modifier
        .fillMaxWidth()
        .testTag("ai.models.registry")
        .externalFileDropTarget(enabled = env.platform.hasExternalFileDrop && !importOpen) { paths ->
            paths.firstOrNull()?.let {
                droppedImport = it
                importOpen = true
            }
        }
    PanelCard(modifier = dropTarget) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("My models", style = AiTheme.type.heading, color = AiTheme.colors.textPrimary)
                    Text(
                        "Models you imported, trained or converted — your own files, never re-downloaded.",
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.textSecondary,
                    )
                }
                SecondaryButton(
                    text = "Import model…",
                    leadingIcon = Icons.Default.FileDownload,
                    modifier = Modifier.testTag("ai.models.import"),
                    onClick = { importOpen = true },
                )
            }
            // Wording follows the count: one entry reads "1 broken model entry was moved aside",
            // while three read "3 broken model entries were moved aside".
            if (quarantined.isNotEmpty()) {
                ErrorBanner(
                    message = "${quarantined.size} broken model " +
                        "${if (quarantined.size == 1) "entry was" else "entries were"} moved aside to the " +
                        "models folder's .quarantine — nothing was deleted.",
                    status = AiStatus.Warning,
                    modifier = Modifier.testTag("ai.models.quarantined"),
                )
            }
            // This is only a caption; the list and its buttons still render when local training is
            // not wired.
            if (!env.localWired) {
                Caption(
                    "Training is not wired into this build yet: the training runtime has no " +
                        "controller bound on this machine.",
                )
            }
            // Only the latest failure and the latest notice are kept, because runJob clears both
            // before each new action.
            failure?.let { FailureBanner(it, onDismiss = { failure = null }) }
            notice?.let {
                ErrorBanner(it, status = AiStatus.Success, onDismiss = { notice = null })
            }

            HorizontalDivider(color = AiTheme.colors.borderSubtle)

            if (listed.isEmpty()) {
                Caption("Nothing here yet. Import a GGUF file or a Hugging Face folder, or train a model.")
            }
            // Each row's callbacks capture its own record, so a job key like "rehash:<id>" names
            // exactly the row whose button should show loading.
            listed.forEachIndexed { index, record ->
                RegistryRow(
                    record = record,
                    records = records,
                    expanded = expanded == record.id,
                    busy = busyId,
                    onToggle = {
                        expanded = if (expanded == record.id) null else record.id
                    },
                    onConvert = {
                        runJob(scope, busyId, { busyId = it }, { failure = it }, { notice = it }, "convert:${record.id}") {
                            convertRecordModel(controller, record)
                        }
                    },
                    onRetrain = { jobId ->
                        TrainingRequests.post(TrainingRequest.RetrainFrom(jobId, record.id))
                    },
                    onCompare = {
                        TrainingRequests.post(TrainingRequest.CompareModel(record.id))
                    },
                    onChat = {
                        TrainingRequests.post(TrainingRequest.ChatWith(record.id))
                    },
                    onRehash = {
                        runJob(scope, busyId, { busyId = it }, { failure = it }, { notice = it }, "rehash:${record.id}") {
                            rehashRecord(env, record)
                        }
                    },
                    onLocate = {
                        env.fileSystem?.let { fs ->
                            scope.launch {
                                locateRecord(record, fs, controller, scope, busyId, { busyId = it }, { failure = it }, { notice = it })
                            }
                        }
                    },
                    onRemove = { confirmRemove = record },
                    loadFacts = { rec -> lineageFacts(controller, rec) },
                )
                // Dividers go only between rows, never after the last one.
                if (index < listed.lastIndex) {
                    HorizontalDivider(color = AiTheme.colors.borderSubtle)
                }
            }
        }
    }

    // The dialog text depends on where the model lives: only a MANAGED copy is deleted from disk,
    // while REFERENCE and RUN entries just drop the registry entry.
    confirmRemove?.let { record ->
        val body = when (record.location) {
            ModelLocation.REFERENCE -> "Only the registry entry goes; your file stays where it is."
            ModelLocation.RUN -> "Only the registry entry goes; the training run keeps its files."
            ModelLocation.MANAGED -> "The copy in the model library is deleted from disk."
        }
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            title = { Text("Remove ${record.displayName}?", style = AiTheme.type.heading) },
            text = { Text(body, style = AiTheme.type.body, color = AiTheme.colors.textSecondary) },
            confirmButton = {
                DangerButton(
                    "Remove",
                    onClick = {
                        confirmRemove = null
                        runJob(scope, busyId, { busyId = it }, { failure = it }, { notice = it }, "remove:${record.id}") {
                            removeRecord(controller, record, env)
                        }
                    },
                )
            },
            dismissButton = {
                SecondaryButton("Keep", onClick = { confirmRemove = null })
            },
        )
    }

    if (importOpen) {
        // Passes the file system only on platforms that can pick a local directory; otherwise the
        // dialog gets null.
        val hubAuth = env.fileSystem.takeIf { env.platform.canPickLocalDirectory }
        ImportModelDialog(
            controller = controller,
            hostLabel = env.label(TrainingHost.Local),
            fileSystem = hubAuth,
            onDismiss = {
                importOpen = false
                droppedImport = ""
            },
            onStarted = { pending ->
                importOpen = false
                droppedImport = ""
                notice = "Importing — follow it in Training (job ${pending.jobId})."
            },
            initialPath = droppedImport,
        )
    }
}

/**
 * Draws one registry entry: its badges, a caption of its known facts, an optional lineage line,
 * action buttons chosen by kind and status, and the lineage chain when expanded. The row only
 * reports clicks through callbacks and reads busy to gate convert, re-hash and remove.
 */
@Composable
private fun RegistryRow(
    record: LocalModelRecord,
    records: List<LocalModelRecord>,
    expanded: Boolean,
    busy: String?,
    onToggle: () -> Unit,
    onConvert: () -> Unit,
    onRetrain: (jobId: String) -> Unit,
    onCompare: () -> Unit,
    onChat: () -> Unit,
    onRehash: () -> Unit,
    onLocate: () -> Unit,
    onRemove: () -> Unit,
    loadFacts: suspend (LocalModelRecord) -> LineageFacts,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("ai.models.row.${record.id}"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            Text(record.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
            StatusPill(RegistryBadges.origin(record), status = AiStatus.Neutral)
            StatusPill(RegistryBadges.kind(record), status = AiStatus.Neutral)
            // A record without a status badge shows no pill, and the pill pulses only while the
            // record is HASHING.
            RegistryBadges.status(record)?.let { (label, aiStatus) ->
                StatusPill(
                    label = label,
                    status = aiStatus,
                    pulse = record.status == ModelStatus.HASHING,
                )
            }
            RegistryBadges.verification(record)?.let { (label, aiStatus) ->
                StatusPill(label = label, status = aiStatus)
            }
        }
        // Null facts are dropped before joining, so a record with only an architecture and an id
        // shows just those two, separated by " · ".
        Caption(
            listOfNotNull(
                record.arch,
                record.paramCount?.let { "${WizardFormat.params(it)} params" },
                record.quant,
                record.sizeBytes?.let(TrainingFormat::bytes),
                record.id,
            ).joinToString(" · "),
        )
        LineageChainModel.line(record)?.let { Caption(it) }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.xs),
            verticalArrangement = Arrangement.spacedBy(AiSpacing.xs),
        ) {
            // Chat and Compare appear together, only for records that RegistryBadges.chattable
            // accepts.
            if (RegistryBadges.chattable(record)) {
                GhostButton(
                    text = "Chat",
                    leadingIcon = Icons.AutoMirrored.Filled.Chat,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.chat.${record.id}"),
                    onClick = onChat,
                )
                GhostButton(
                    text = "Compare",
                    leadingIcon = Icons.Default.CompareArrows,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.compare.${record.id}"),
                    onClick = onCompare,
                )
            }
            // Conversion is offered only for an AVAILABLE merged Hugging Face model.
            if (record.kind == ModelKind.MERGED_HF && record.status == ModelStatus.AVAILABLE) {
                GhostButton(
                    text = "Convert for chat",
                    leadingIcon = Icons.Default.Transform,
                    enabled = busy == null,
                    loading = busy == "convert:${record.id}",
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.convert.${record.id}"),
                    onClick = onConvert,
                )
            }
            // Retrain appears only when the lineage records a job id, and it passes that job id
            // through the callback.
            record.lineage?.jobId?.let { jobId ->
                GhostButton(
                    text = "Retrain from here",
                    leadingIcon = Icons.Default.ModelTraining,
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.retrain.${record.id}"),
                    onClick = { onRetrain(jobId) },
                )
            }
            // Re-hash is offered for CHANGED or HASHING records, Locate for MISSING ones, and
            // AVAILABLE records get neither.
            when (record.status) {
                ModelStatus.CHANGED, ModelStatus.HASHING -> GhostButton(
                    text = "Re-hash",
                    leadingIcon = Icons.Default.Refresh,
                    enabled = busy == null,
                    loading = busy == "rehash:${record.id}",
                    size = AiButtonSize.Compact,
                    modifier = Modifier.testTag("ai.models.rehash.${record.id}"),
                    onClick = onRehash,
                )
                // Locate is not gated by busy here; locateRecord receives the busy state itself.
                ModelStatus.MISSING -> GhostButton(
                    text = "Locate…",
                    leadingIcon = Icons.Default.Search,
                    size = AiButtonSize.Compact,
                    onClick = onLocate,
                )
                ModelStatus.AVAILABLE -> Unit
            }
            GhostButton(
                text = if (expanded) "Hide lineage" else "Lineage",
                size = AiButtonSize.Compact,
                modifier = Modifier.testTag("ai.models.lineage.${record.id}"),
                onClick = onToggle,
            )
            // Remove is disabled during any job, not only this row's, since busy holds a single
            // key for the whole registry.
            GhostButton(
                text = "Remove",
                leadingIcon = Icons.Default.Delete,
                enabled = busy == null,
                loading = busy == "remove:${record.id}",
                size = AiButtonSize.Compact,
                onClick = onRemove,
            )
        }

        // The chain calls loadFacts, which suspends, so lineage facts are fetched only for the
        // expanded row.
        if (expanded) {
            LineageChain(records = records, modelId = record.id, loadFacts = loadFacts)
        }
    }
}

/** Runs one registry action with uniform busy/failure/notice plumbing; at most one at a time. */
internal fun runJob(
    scope: CoroutineScope,
    busy: String?,
    setBusy: (String?) -> Unit,
    setFailure: (JobFailure?) -> Unit,
    setNotice: (String?) -> Unit,
    key: String,
    block: suspend () -> String?,
) {
    // This is the value captured when the callback was built; a second click while a job is busy
    // is dropped without any message.
    if (busy != null) return
    // Busy is set before launching so gated buttons disable at once, and old banners are cleared
    // so they do not sit beside the new result.
    setBusy(key)
    setFailure(null)
    setNotice(null)
    scope.launch {
        try {
            // The block's returned text becomes the success notice; a null result leaves no
            // notice.
            setNotice(block())
        } catch (c: CancellationException) {
            // Cancellation is rethrown so the coroutine ends normally instead of showing it as a
            // failure banner.
            throw c
        } catch (t: Exception) {
            // Any other failure is shown as a failure banner.
            setFailure(failureOf(t))
        }
        // Reached after either success or a reported failure, which re-enables the gated buttons
        // for the next action.
        setBusy(null)
    }
}

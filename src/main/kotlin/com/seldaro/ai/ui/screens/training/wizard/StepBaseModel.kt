/*
 * Renders the base-model step of the training wizard as four tabs, each of which writes its choice
 * into the wizard draft by dispatching actions to the view model and then redraws from the state
 * the view model publishes. The open tab only decides which picker is composed. The schema issues,
 * the fit pill for whatever base the draft holds, and the Hugging Face token field sit below the
 * tabs whichever tab is open. Hub pinning runs through resolveRevision and the hub lookup state,
 * while the local-folder check runs in an effect keyed on the typed path and the file system.
 */
package com.seldaro.ai.ui.screens.training.wizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.externalFileDropTarget
import com.seldaro.ai.training.FitVerdict
import com.seldaro.ai.training.TrainableBaseCatalog
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.SpecValues
import com.seldaro.ai.ui.components.AiButtonSize
import com.seldaro.ai.ui.components.AiStatus
import com.seldaro.ai.ui.components.LoadingState
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.SectionLabel
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.components.StatusPill
import com.seldaro.ai.ui.screens.training.TrainingEnvironment
import com.seldaro.ai.ui.screens.training.Caption
import com.seldaro.ai.ui.screens.training.FailureBanner
import com.seldaro.ai.ui.screens.training.FieldIssues
import com.seldaro.ai.ui.screens.training.components.HuggingFaceTokenField
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.BaseFacts
import com.seldaro.ai.viewmodel.FitBadge
import com.seldaro.ai.viewmodel.HubLookupState
import com.seldaro.ai.viewmodel.Loadable
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingWizardViewModel
import com.seldaro.ai.viewmodel.WizardAction
import com.seldaro.ai.viewmodel.WizardFormat
import com.seldaro.ai.viewmodel.WizardOptions
import com.seldaro.ai.viewmodel.WizardUiState

import kotlinx.serialization.json.JsonPrimitive

/**
 * Step 2 — choose the base model, four ways:
 *
 *  1. Recommended for this host ([RecommendedBases]) — the catalogue's bases, each with its fit on this machine.
 *  2. Hugging Face hub ([HuggingFaceBase]) — typed repo, resolved to a **pinned** revision.
 *  3. Local folder ([LocalFolderBase]) — drag-drop + browse.
 *  4. My models ([MyModels]) — the host's own registry, merged weights plus trained adapters to continue.
 *
 * Issues for `/base_model` and `/init_adapter` are shown below the tabs, followed by the token field.
 */
@Composable
fun StepBaseModel(state: WizardUiState, vm: TrainingWizardViewModel, env: TrainingEnvironment) {
    val draft = state.draft
    // rememberSaveable with no keys runs this initializer only on first composition, so the
    // starting tab follows the draft's base source but later draft changes never move the tab; the
    // user's choice survives recreation.
    var tab by rememberSaveable { mutableStateOf(BaseTab.forSource(draft.get(SpecLenses.BASE_SOURCE))) }
    val report = state.report
    // An empty list stands in until the registry is ready; MyModels reads state.models itself and
    // returns early unless it is Ready, so the empty list is never shown as "no models".
    val models = state.models.valueOrNull ?: emptyList()
    // Only a local host gets the file system passed to the folder tab; a remote host gets null
    // there, which turns off drag-drop, the browse button and the folder check.
    val local = state.host is TrainingHost.Local

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.md)) {
        // The selected index is the enum ordinal, so the tabs appear in BaseTab's declaration
        // order and the two must stay aligned.
        PrimaryTabRow(selectedTabIndex = tab.ordinal) {
            BaseTab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t },
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .testTag("ai.training.base.tab.${t.name.lowercase()}"),
                    text = { Text(t.label) },
                )
            }
        }

        // Switching tabs dispatches nothing: the draft keeps whatever base was last set, even from
        // another tab, until the user picks again.
        when (tab) {
            BaseTab.RECOMMENDED -> RecommendedBases(state, vm)
            BaseTab.HUGGING_FACE -> HuggingFaceBase(state, vm)
            BaseTab.LOCAL_FOLDER -> LocalFolderBase(state, vm, if (local) env.fileSystem else null)
            BaseTab.MY_MODELS -> MyModels(state, vm, models)
        }

        // Schema issues for the base and continuation slots.
        FieldIssues("/base_model", state.issues)
        FieldIssues("/init_adapter", state.issues)

        // How the chosen base fits this host.
        val facts = BaseFacts.of(draft, models)
        // When BaseFacts finds nothing for the draft's base, no fit pill is drawn; the report
        // passed to fitFor may still be null if step 1 has not loaded.
        if (facts != null) {
            FitPill(WizardOptions.fitFor(draft, report, facts.paramCount, facts.arch))
        }

        // The token field is flagged when the chosen Hub repo is gated.
        val hubGated = (state.hub as? HubLookupState.Resolved)?.info?.gated == true
        // The token field is only flagged for a Hub source. For example, with source "path" it
        // stays unflagged even if an earlier Hub lookup resolved a gated repo.
        val gated = draft.get(SpecLenses.BASE_SOURCE) == "hf" && (facts?.gated == true || hubGated)
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            // With no file system the environment check always answers false; remoteTarget is null
            // for a local host.
            HuggingFaceTokenField(
                credentials = env.credentials,
                environmentHas = { env.fileSystem?.hasEnvironmentVariable(it) ?: false },
                remoteTarget = (state.host as? TrainingHost.Remote)?.target,
                gated = gated,
            )
        }
    }
}

/** Shows the estimator's fit verdict as a status pill. */
@Composable
fun FitPill(fit: FitBadge) {
    // The when is an expression with no else branch, so any new verdict must be mapped to a status
    // here before this compiles.
    val status = when (fit.verdict) {
        FitVerdict.FITS -> AiStatus.Success
        FitVerdict.TIGHT -> AiStatus.Warning
        FitVerdict.DOES_NOT_FIT -> AiStatus.Danger
        FitVerdict.UNKNOWN -> AiStatus.Neutral
    }
    StatusPill(label = fit.label, status = status)
}

// ---------------------------------------------------------------------------------------------- tabs

/** The catalogue's bases recommended for this host, each with its fit verdict. */
@Composable
private fun RecommendedBases(state: WizardUiState, vm: TrainingWizardViewModel) {
    val report = state.report
    // Without the host report no recommendations can be computed, so the tab shows a hint and
    // returns before touching the catalogue.
    if (report == null) {
        Caption("Load the host's capabilities (step 1) to see which bases fit it.")
        return
    }
    // Missing objective and adapter fall back to "sft" and "lora"; the same defaults feed both the
    // estimate and the caption, e.g. "Estimates for SFT with LORA".
    val objective = state.draft.get(SpecLenses.OBJECTIVE) ?: "sft"
    val adapter = state.draft.get(SpecLenses.ADAPTER) ?: "lora"
    // The list is recomputed only when one of these keys changes. The raw REQUIRE_ACCELERATOR
    // draft value is the key, while the value passed in is derived from the whole draft by
    // WizardOptions.
    val rows = remember(report, objective, adapter, state.draft[SpecLenses.REQUIRE_ACCELERATOR]) {
        TrainableBaseCatalog.recommendedFor(
            report = report,
            objective = objective,
            adapter = adapter,
            requireAccelerator = WizardOptions.requireAccelerator(state.draft),
        )
    }
    val selectedRepo = state.draft.get(SpecLenses.BASE_REPO)
    Caption(
        "Estimates for ${objective.uppercase()} with ${adapter.uppercase()} on this host; pick one to pin its current revision.",
    )
    rows.forEach { row ->
        val base = row.base
        // A row counts as selected only for a Hub source, and the repo comparison ignores case, so
        // "Org/Model" in the draft marks the "org/model" row.
        val selected = state.draft.get(SpecLenses.BASE_SOURCE) == "hf" &&
            selectedRepo.equals(base.repo, ignoreCase = true)
        PanelCard(
            modifier = Modifier.fillMaxWidth().testTag("ai.training.option.base.${base.repo}"),
            // A model the host cannot hold is shown with its reason, but cannot be picked.
            onClick = if (row.allowed) ({
                // The repo is set with no revision first, then resolveRevision, which takes no
                // argument, is called to pin it.
                vm.dispatch(WizardAction.SetHfBase(base.repo))
                vm.resolveRevision()
            }) else null,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Rows the host cannot take keep their name but in the disabled colour,
                    // matching the missing click handler above.
                    Text(
                        base.displayName,
                        style = AiTheme.type.bodyStrong,
                        color = if (row.allowed) AiTheme.colors.textPrimary else AiTheme.colors.textDisabled,
                    )
                    if (selected) StatusPill("selected", status = AiStatus.Info)
                    if (base.gated) StatusPill("gated", status = AiStatus.Warning)
                    // Estimated fit on this host.
                    FitPill(FitBadge(row.estimate, row.fit))
                }
                Caption("${base.repo} · ${base.arch} · ${base.license}")
                // The reason line is drawn whenever the row carries one, whether or not the row is
                // allowed.
                row.reason?.let { reason ->
                    Text(
                        reason,
                        style = AiTheme.type.caption,
                        color = AiTheme.colors.warning.fg,
                        modifier = Modifier.testTag("ai.training.optionReason.base.${base.repo}"),
                    )
                }
            }
        }
    }
}

/** A typed repo id, resolved to a pinned commit SHA. */
@Composable
private fun HuggingFaceBase(state: WizardUiState, vm: TrainingWizardViewModel) {
    val draft = state.draft
    // Repo and revision are shown only while the draft's source is "hf"; after picking a folder or
    // registry model both fields read blank.
    val repo = if (draft.get(SpecLenses.BASE_SOURCE) == "hf") {
        draft[SpecLenses.BASE_REPO].orEmpty()
    } else {
        ""
    }
    val revision = if (draft.get(SpecLenses.BASE_SOURCE) == "hf") {
        draft[SpecLenses.BASE_REVISION].orEmpty()
    } else {
        ""
    }

    Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.sm)) {
        OutlinedTextField(
            value = repo,
            onValueChange = { vm.dispatch(WizardAction.SetHfBase(it, revision.ifBlank { null })) },
            singleLine = true,
            label = { Text("Model repo") },
            textStyle = AiTheme.type.code,
            modifier = Modifier.fillMaxWidth().testTag("ai.training.base.repo"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = revision,
                onValueChange = { vm.dispatch(WizardAction.SetHfBase(repo, it)) },
                singleLine = true,
                label = { Text("Revision") },
                textStyle = AiTheme.type.code,
                modifier = Modifier.weight(1f).testTag("ai.training.base.revision"),
            )
            SecondaryButton(
                text = "Resolve & pin",
                onClick = vm::resolveRevision,
                enabled = repo.isNotBlank() && state.hub !is HubLookupState.Resolving,
                loading = state.hub is HubLookupState.Resolving,
                leadingIcon = Icons.Default.PushPin,
                modifier = Modifier.testTag("ai.training.base.resolve"),
            )
        }

        when (val hub = state.hub) {
            // The warning appears only in Idle, with a non-blank repo and a revision
            // isPinnedRevision rejects. A blank revision is checked as null.
            HubLookupState.Idle -> if (repo.isNotBlank() && !SpecValues.isPinnedRevision(revision.ifBlank { null })) {
                Caption(
                    "Not pinned yet: a branch can move, so the run would not be reproducible. Resolve it now.",
                    tone = AiStatus.Warning,
                )
            }
            HubLookupState.Resolving -> Caption("Asking the Hub which commit that is…")
            is HubLookupState.Resolved -> Caption(
                "Pinned to ${hub.info.sha.take(12)}" +
                    (hub.info.license?.let { " · licence $it" } ?: "") +
                    if (hub.info.gated) " · gated — the training host needs a token" else "",
                tone = AiStatus.Success,
            )
            is HubLookupState.Failed -> Caption(hub.message, tone = AiStatus.Danger)
        }
    }
}

/** A checkpoint directory on the training host — a drop target when the folder is local, a path field otherwise. */
@Composable
private fun LocalFolderBase(state: WizardUiState, vm: TrainingWizardViewModel, fileSystem: FileSystem?) {
    val draft = state.draft
    // The path field shows the draft's path only when the source is "path", otherwise it is blank.
    val path = if (draft.get(SpecLenses.BASE_SOURCE) == "path") {
        draft[SpecLenses.BASE_PATH].orEmpty()
    } else {
        ""
    }

    // Check the folder for the files a checkpoint needs.
    var missing: List<String>? by remember { mutableStateOf(null) }
    // The effect restarts on every path or file-system change, i.e. on each keystroke, and cancels
    // the previous listing.
    LaunchedEffect(path, fileSystem) {
        // Clearing first keeps a result for the old path from showing while the new one is listed.
        missing = null
        // With no file system or a blank path the result stays null, so no completeness caption is
        // drawn.
        if (fileSystem == null || path.isBlank()) return@LaunchedEffect
        // A listing that throws (missing folder, no permission) yields null and hides the caption,
        // rather than reporting every file as missing.
        missing = runCatching {
            BaseFolderCheck.missing(fileSystem.listDirectory(path).map { it.name })
        }.getOrNull()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .externalFileDropTarget(enabled = fileSystem != null) { paths ->
                paths.firstOrNull()?.let { vm.dispatch(WizardAction.SetPathBase(it)) }
            },
        verticalArrangement = Arrangement.spacedBy(AiSpacing.sm),
    ) {
        // The hint changes with the host: locally it invites a drop or browse, remotely it asks
        // for an absolute path on the training host.
        Caption(
            if (fileSystem != null) {
                "A Hugging Face checkpoint folder on this machine (config.json, tokenizer, *.safetensors). " +
                    "Drop it here or choose it."
            } else {
                "The absolute path of a Hugging Face checkpoint folder on the training host."
            },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = path,
                onValueChange = { vm.dispatch(WizardAction.SetPathBase(it)) },
                singleLine = true,
                label = { Text("Folder") },
                textStyle = AiTheme.type.code,
                modifier = Modifier.weight(1f),
            )
            // Browsing is offered only for a local host; pickBaseFolder is expected to set the
            // path through the view model like the other inputs.
            if (fileSystem != null) {
                SecondaryButton(
                    text = "Choose folder…",
                    onClick = vm::pickBaseFolder,
                    leadingIcon = Icons.Default.Folder,
                    size = AiButtonSize.Compact,
                )
            }
        }
        // Null hides the verdict. An empty list reports a complete folder, and otherwise the gaps
        // are joined, e.g. ["a", "b"] becomes "Missing: a, b".
        missing?.let { gaps ->
            if (gaps.isEmpty()) {
                Caption("Looks complete: config, tokenizer and weights are present.", tone = AiStatus.Success)
            } else {
                Caption("Missing: ${gaps.joinToString(", ")}", tone = AiStatus.Warning)
            }
        }
    }
}

/**
 * Lists the host registry in two independent groups: merged-weight models that become the base,
 * and trained adapters that seed the run; one of each may be selected at once.
 */
@Composable
private fun MyModels(state: WizardUiState, vm: TrainingWizardViewModel, models: List<LocalModelRecord>) {
    when (val m = state.models) {
        // Idle is treated like Loading. Both, like a failure, return early so the lists below only
        // render from a Ready registry.
        Loadable.Idle, Loadable.Loading -> {
            LoadingState(label = "Reading the host's model registry…")
            return
        }
        is Loadable.Failed -> {
            // Retrying calls loadModels, which refreshes state.models and so re-enters this when.
            FailureBanner(m.failure, onRetry = vm::loadModels)
            return
        }
        is Loadable.Ready -> Unit
    }

    val bases = BaseFacts.registryBases(models)
    val adapters = BaseFacts.registryAdapters(models)
    val selectedBase = state.draft[SpecLenses.BASE_ID]
    // The chosen adapter id is read from the "id" field of the init_adapter object; a missing
    // field or a non-primitive value leaves nothing marked.
    val selectedAdapter = state.draft[SpecLenses.INIT_ADAPTER]
        ?.get("id")?.let { (it as? JsonPrimitive)?.content }

    SectionLabel("Merged weights (previous runs, imported folders)")
    // The empty-state caption is drawn in place of the list, and the adapter section still
    // follows.
    if (bases.isEmpty()) {
        Caption(
            "No merged_hf models on this host yet — a run that keeps merged weights, " +
                "or an imported HF folder, appears here.",
        )
    }
    bases.forEach { record ->
        ModelChoice(
            record = record,
            selected = state.draft.get(SpecLenses.BASE_SOURCE) == "registry" &&
                selectedBase == record.id,
            onClick = { vm.dispatch(WizardAction.SetRegistryBase(record.id)) },
        )
    }

    SectionLabel("Continue an adapter (optional)")
    if (adapters.isEmpty()) {
        Caption("No trained adapters on this host yet.")
    }
    // Unlike bases, an adapter mark does not depend on the base source.
    adapters.forEach { record ->
        ModelChoice(
            record = record,
            selected = selectedAdapter == record.id,
            onClick = {
                vm.dispatch(
                    WizardAction.SetInitAdapter(if (selectedAdapter == record.id) null else record.id),
                )
            },
        )
    }
}

@Composable
private fun ModelChoice(record: LocalModelRecord, selected: Boolean, onClick: () -> Unit) {
    // Every card is clickable, and selection is shown only through the pill, not through colour.
    PanelCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("ai.training.option.model.${record.id}"),
        onClick = onClick,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(record.displayName, style = AiTheme.type.bodyStrong, color = AiTheme.colors.textPrimary)
                if (selected) StatusPill("selected", status = AiStatus.Info)
                // The origin's wire label doubles as its display label.
                StatusPill(record.origin.wire, status = AiStatus.Neutral)
            }
            // Null parts are dropped before joining, so a record without arch or parameter count
            // shows only what it has, e.g. just its id.
            Caption(
                listOfNotNull(record.id, record.arch, record.paramCount?.let { "${WizardFormat.params(it)} params" })
                    .joinToString(" · "),
            )
        }
    }
}

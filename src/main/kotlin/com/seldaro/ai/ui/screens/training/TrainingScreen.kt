/*
 * Hosts the training area. It first checks whether training is available, then shows one of three
 * panes: the wizard, a job's detail or the runs list, with import and compare dialogs drawn on
 * top. TrainingHome owns the jobs view model and small state holders that record which pane or
 * dialog is open. Requests on the TrainingRequests bus are consumed in a LaunchedEffect and become
 * writes to that state or calls on the view model. The wizard takes priority over the detail, and
 * the detail over the list. Each view model is created in remember and closed by a
 * DisposableEffect.
 */
package com.seldaro.ai.ui.screens.training

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainingJobDetail
import com.seldaro.ai.training.TrainingJobSummary
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.ui.components.EmptyStateView
import com.seldaro.ai.ui.components.GhostButton
import com.seldaro.ai.ui.components.PageHeader
import com.seldaro.ai.ui.components.PanelCard
import com.seldaro.ai.ui.components.PrimaryButton
import com.seldaro.ai.ui.components.SecondaryButton
import com.seldaro.ai.ui.screens.DesktopOnlyNotice
import com.seldaro.ai.ui.screens.training.components.CompareRequestDialog
import com.seldaro.ai.ui.screens.training.components.ImportModelDialog
import com.seldaro.ai.ui.screens.training.wizard.TrainingWizard
import com.seldaro.ai.ui.theme.AiSpacing
import com.seldaro.ai.ui.theme.AiTheme
import com.seldaro.ai.viewmodel.JobListFilter
import com.seldaro.ai.viewmodel.TrainingHost
import com.seldaro.ai.viewmodel.TrainingJobsViewModel
import com.seldaro.ai.viewmodel.TrainingWizardViewModel

/**
 * The training screen: the runs of the chosen host, a run's detail, the wizard and the model
 * import, reached through the [TrainingRequests] bus.
 */
@Composable
fun TrainingScreen(
    env: TrainingEnvironment,
    onChatWith: (chatId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without configured targets, an empty StateFlow is collected instead, so availability is
    // judged on an empty list. remember(env) keeps the same flow until the environment changes, so
    // collection is not restarted on each recomposition.
    val targets by remember(env) { env.targets?.targets ?: kotlinx.coroutines.flow.MutableStateFlow(emptyList()) }
        .collectAsState()
    // This is evaluated again each time targets emits, since the current list is passed to
    // availability.
    when (val availability = env.availability(targets)) {
        is TrainingAvailability.DesktopOnly -> DesktopOnlyNotice(
            title = "Training",
            message = "Training runs on the desktop app or on a configured training target.",
            modifier = modifier,
        )
        is TrainingAvailability.Available -> TrainingHome(env, availability.hosts, onChatWith, modifier)
    }
}

@Composable
private fun TrainingHome(
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    onChatWith: (chatId: String) -> Unit,
    modifier: Modifier,
) {
    // The view model starts on the first host, so hosts must not be empty. It is rebuilt only when
    // env changes, so a new hosts list alone keeps the existing one.
    val jobsVm = remember(env) { TrainingJobsViewModel(env::controllerFor, hosts.first()) }
    // Closing on dispose ends each view model with the composition that made it, including when a
    // new env replaces it.
    DisposableEffect(jobsVm) { onDispose { jobsVm.close() } }
    val jobs by jobsVm.state.collectAsState()

    // A non-null WizardLaunch means the wizard is showing; setting it back to null returns to the
    // detail or the list.
    val wizard = remember { mutableStateOf<WizardLaunch?>(null) }
    val importing = remember { mutableStateOf(false) }
    val compareModel = remember { mutableStateOf<String?>(null) }
    val requestError = remember { mutableStateOf<JobFailure?>(null) }
    // The job a cancel was asked for; its detail opens with the cancel dialog.
    val cancelRequested = remember { mutableStateOf<String?>(null) }

    // Requests for this screen are consumed here; ChatWith stays for the router.
    val pending by TrainingRequests.current.collectAsState()
    // Keyed on the pending value, so each new request restarts the effect. When consumeIf returns
    // null, the effect ends having done nothing.
    LaunchedEffect(pending) {
        val request = TrainingRequests.consumeIf { it.forTrainingScreen } ?: return@LaunchedEffect
        // A new request clears any error left by the previous one.
        requestError.value = null
        when (request) {
            is TrainingRequest.OpenJob -> {
                jobsVm.selectHost(request.host)
                jobsVm.openJob(request.jobId)
            }
            is TrainingRequest.CancelJob -> {
                // This is written in the same step as opening the job, so the detail first
                // composes with showCancelInitially already true.
                cancelRequested.value = request.jobId
                jobsVm.selectHost(request.host)
                jobsVm.openJob(request.jobId)
            }
            is TrainingRequest.RetrainFrom -> loadRetrainSource(env, request.host, request, requestError, wizard)
            is TrainingRequest.CompareModel -> {
                // Only the host changes here: the list stays in place and the compare dialog opens
                // for the model id.
                jobsVm.selectHost(request.host)
                compareModel.value = request.modelId
            }
            TrainingRequest.ImportModel -> importing.value = true
            // A new training run opens the wizard on whichever host the jobs state shows at this
            // moment.
            TrainingRequest.NewTraining -> wizard.value = WizardLaunch(jobs.host)
            is TrainingRequest.ChatWith -> Unit
        }
    }
    // Runs again on every change of the selected job, handing the new id and the cancel state to
    // clearStaleCancel.
    LaunchedEffect(jobs.selectedJobId) { clearStaleCancel(jobs.selectedJobId, cancelRequested) }

    // The value is read once into a local so the smart cast to non-null holds inside the branch
    // below.
    val launch = wizard.value
    when {
        launch != null -> {
            // Keyed on the launch, so each new WizardLaunch, such as a Duplicate after the wizard
            // was closed, builds a fresh wizard view model with that draft, step and retrain
            // source.
            val wizardVm = remember(launch) {
                TrainingWizardViewModel(
                    env::controllerFor,
                    launch.host,
                    initialDraft = launch.draft,
                    initialStep = launch.step,
                    retrain = launch.retrain,
                    modelsOn = env::modelsOn,
                    fileSystem = env.fileSystem,
                    hubLookup = env.hubLookup,
                )
            }
            DisposableEffect(wizardVm) { onDispose { wizardVm.close() } }
            // Starting a run closes the wizard, switches to the run's host and opens the new job,
            // so the detail pane shows next.
            TrainingWizard(
                vm = wizardVm,
                env = env,
                hosts = hosts,
                onClose = { wizard.value = null },
                onStarted = { host, started ->
                    wizard.value = null
                    jobsVm.selectHost(host)
                    jobsVm.openJob(started.jobId)
                },
                onAddTarget = null,
                modifier = modifier,
            )
        }
        // Duplicate parses the spec's JSON text into a fresh draft on the current host. Retrain
        // goes through retrain and may open nothing. The cancel dialog starts open only when the
        // pending cancel names exactly this job.
        jobs.selectedJobId != null -> TrainingJobDetail(
            state = jobs,
            vm = jobsVm,
            env = env,
            onBack = jobsVm::closeJob,
            onChatWith = onChatWith,
            onDuplicate = { spec ->
                wizard.value = WizardLaunch(jobs.host, TrainingSpecDraft.parse(spec.toString()).draft)
            },
            onRetrain = { detail, modelId -> retrain(wizard, jobs.host, detail, modelId) },
            modifier = modifier,
            showCancelInitially = cancelRequested.value == jobs.selectedJobId,
        )
        else -> RunsPane(
            env = env,
            hosts = hosts,
            vm = jobsVm,
            requestError = requestError,
            onNewTraining = { wizard.value = WizardLaunch(jobs.host) },
            onImport = { importing.value = true },
            modifier = modifier,
        )
    }

    // The import dialog draws over whichever pane is showing and uses the current host's
    // controller. On start it refreshes the list before opening the new job.
    if (importing.value) {
        ImportModelDialog(
            controller = env.controllerFor(jobs.host),
            hostLabel = env.label(jobs.host),
            fileSystem = env.fileSystem,
            onDismiss = { importing.value = false },
            onStarted = { started ->
                importing.value = false
                jobsVm.refresh()
                jobsVm.openJob(started.jobId)
            },
        )
    }
    // The compare dialog stays open while a model id is set. It shows busy while the jobs state's
    // busy value is "compare".
    compareModel.value?.let { model ->
        CompareRequestDialog(
            model,
            null,
            busy = jobs.busy == "compare",
            onDismiss = { compareModel.value = null },
            onStart = { request ->
                compareModel.value = null
                jobsVm.compare(request)
            },
        )
    }
}

/** Opens the wizard pre-filled from [detail]; a job without a stored spec opens nothing. */
internal fun retrain(wizard: MutableState<WizardLaunch?>, host: TrainingHost, detail: TrainingJobDetail, modelId: String?) {
    // A null result leaves the wizard state untouched, so whatever pane is showing stays.
    RetrainLaunch.of(host, detail, modelId)?.let { wizard.value = it }
}

/** The host's runs with the host and filter choices, the new-run and import actions, and the registry. */
@Composable
private fun RunsPane(
    env: TrainingEnvironment,
    hosts: List<TrainingHost>,
    vm: TrainingJobsViewModel,
    requestError: MutableState<JobFailure?>,
    onNewTraining: () -> Unit,
    onImport: () -> Unit,
    modifier: Modifier,
) {
    // Collects the view model's state here as well, so host and filter changes recompose this pane
    // directly.
    val jobs by vm.state.collectAsState()
    val items = jobs.visibleJobs
    Column(
        modifier.fillMaxSize().padding(AiSpacing.xl).testTag("ai.training.runs"),
        verticalArrangement = Arrangement.spacedBy(AiSpacing.md),
    ) {
        PageHeader(title = "Training", subtitle = "Fine-tune a model on ${env.label(jobs.host)}") {
            SecondaryButton("Import model…", onImport, leadingIcon = Icons.Filled.Download)
            PrimaryButton(
                "New training",
                onNewTraining,
                Modifier.testTag("ai.training.new"),
                leadingIcon = Icons.Filled.Add,
            )
        }
        // Up to three banners can stack: a request error dismissed locally, a host error with
        // retry, and an action error dismissed through the view model.
        requestError.value?.let { FailureBanner(it, onDismiss = { requestError.value = null }) }
        jobs.hostError?.let { FailureBanner(it, onRetry = vm::refresh) }
        // A compare started from the registry that the host refused.
        jobs.actionError?.let { FailureBanner(it, onDismiss = vm::dismissNotice) }
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The host chips only appear when there is a choice.
            if (hosts.size > 1) {
                hosts.forEach { host ->
                    FilterChip(
                        selected = jobs.host == host,
                        onClick = { vm.selectHost(host) },
                        label = { Text(env.label(host)) },
                    )
                }
            }
            // One chip per JobListFilter entry, in declaration order; the selected chip is the one
            // matching the state's filter.
            JobListFilter.entries.forEach { filter ->
                FilterChip(
                    selected = jobs.filter == filter,
                    onClick = { vm.setFilter(filter) },
                    label = { Text(filter.label) },
                )
            }
            GhostButton("Refresh", vm::refresh)
        }
        // The empty view needs both no visible jobs and no load in progress, so an empty list
        // during loading shows an empty LazyColumn instead.
        if (items.isEmpty() && !jobs.loading) {
            EmptyStateView(
                title = "No training runs",
                description = "Start a run with New training, or import a model you already have.",
            )
        } else {
            // A weight with fill false lets the list take no more than the space left, so the
            // registry section below stays on screen.
            LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(AiSpacing.xs)) {
                // Rows are keyed by job id, so each row keeps its identity when the list reorders
                // or the filter changes.
                items(items.size, key = { items[it].id }) { index ->
                    RunsPaneItemContent(items, jobs, env, jobs.host, vm, index)
                }
            }
        }
        ModelRegistrySection(env)
    }
}

/** One run in the list: name, kind and progress, the host, and its state. */
@Composable
fun RunRow(job: TrainingJobSummary, selected: Boolean, hostLabel: String, onClick: () -> Unit) {
    // The job id in the test tag lets each row be found on its own.
    PanelCard(Modifier.fillMaxWidth().testTag("ai.training.run.${job.id}"), onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(AiSpacing.sm), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the job id, and the selected row's name takes the
                // accent colour.
                Text(
                    job.name.ifBlank { job.id },
                    style = AiTheme.type.bodyStrong,
                    color = if (selected) AiTheme.colors.accent else AiTheme.colors.textPrimary,
                )
                // The four parts are kind label, step, host label and formatted creation time,
                // joined by a middle dot with a space on each side.
                Caption(
                    listOf(
                        JobStateLabels.kind(job.kind),
                        "step ${JobStats.step(job)}",
                        hostLabel,
                        TrainingFormat.time(job.createdAt),
                    ).joinToString(" · "),
                )
            }
            JobStatePill(job)
        }
    }
}

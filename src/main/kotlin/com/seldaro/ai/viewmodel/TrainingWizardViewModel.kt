package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.InspectDatasetRequest
import com.seldaro.ai.training.JobFailure
import com.seldaro.ai.training.TrainerEvent
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.spec.SpecLenses
import com.seldaro.ai.training.spec.TrainingSpecDraft
import com.seldaro.ai.util.sha256Hex
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The wizard's runCatching: a [CancellationException] is rethrown so that
 * cancellation still reaches the coroutine scope; any other exception becomes
 * a failed [Result].
 */
suspend inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (ce: CancellationException) {
        // Swallowing this would let a cancelled job carry on as an ordinary failure.
        throw ce
    } catch (e: Exception) {
        // Only Exception is caught; Errors propagate unchanged.
        Result.failure(e)
    }

/**
 * Owns the training wizard: the draft spec and its steps, the host's capabilities, runtime setup,
 * base-model and dataset choices, the host's validation of the plan, and the start.
 *
 * Like [TrainingJobsViewModel], every controller call runs on [scope], by default a
 * single-parallelism dispatcher.
 */
class TrainingWizardViewModel(
    internal val controllerFor: (TrainingHost) -> TrainingController,
    initialHost: TrainingHost,
    initialDraft: TrainingSpecDraft? = null,
    initialStep: WizardStep = WizardStep.OPEN_SPEC,
    retrain: RetrainContext? = null,
    /** The host's registered models (for the base-model step). */
    private val modelsOn: suspend (TrainingHost) -> List<LocalModelRecord> = { emptyList() },
    private val fileSystem: FileSystem? = null,
    private val hubLookup: HubLookup? = null,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)),
    /** Debounce before an automatic plan validation (ms). */
    internal val validateDebounceMillis: Long = VALIDATE_DEBOUNCE_MILLIS,
) {

    internal val _state = MutableStateFlow(
        WizardUiState(
            draft = initialDraft ?: TrainingSpecDraft.new("my-finetune"),
            step = initialStep,
            host = initialHost,
            retrain = retrain,
        ),
    )
    val state: StateFlow<WizardUiState> = _state.asStateFlow()

    private var validateJob: Job? = null

    init {
        selectHost(initialHost)
    }

    // ── draft and steps ───────────────────────────────────────────────────

    fun dispatch(action: WizardAction) {
        _state.update { it.copy(draft = TrainingWizardReducer.reduce(it.draft, action)) }
        if (_state.value.step.validates) validatePlan()
    }

    /** Back is always open; a forward jump passes only while every step before the target is open. */
    fun goTo(step: WizardStep) {
        val s = _state.value
        if (step.ordinal > s.step.ordinal) {
            val blocked = WizardStep.entries.subList(s.step.ordinal, step.ordinal)
                .any { !WizardGates.gate(it, s.draft, s.report).open }
            if (blocked) return
        }
        _state.update { it.copy(step = step) }
        if (step.validates) validatePlan()
    }

    fun next() {
        val s = _state.value
        if (!s.gate.open) return
        s.step.next?.let(::goTo)
    }

    fun back() {
        _state.value.step.previous?.let(::goTo)
    }

    /** Opens a spec from its JSON text; a text that is not a spec object shows its first issue. */
    internal fun openSpecText(text: String) {
        val parsed = TrainingSpecDraft.parse(text)
        val draft = parsed.draft
        if (draft == null) {
            val issue = parsed.issues.firstOrNull()
            _state.update { it.copy(error = FailureCodes.failure("invalid_spec", issue?.message ?: "Not a training spec.")) }
            return
        }
        _state.update { it.copy(openIssues = parsed.issues) }
        dispatch(WizardAction.ReplaceSpec(draft))
        goTo(WizardStep.WHERE)
    }

    internal suspend fun openSpecPath(path: String) {
        val fs = fileSystem ?: return
        loadSpecPath(fs, path)
    }

    fun pickSpecFile() {
        val fs = fileSystem ?: return
        scope.launch { pickSpecFile(fs) }
    }

    fun saveSpec() {
        val fs = fileSystem ?: return
        scope.launch { saveSpec(fs) }
    }

    fun acknowledgeWarnings() {
        _state.update { it.copy(warningsAcknowledged = true) }
    }

    fun dismissMessages() {
        _state.update { it.copy(error = null, notice = null) }
    }

    // ── host ──────────────────────────────────────────────────────────────

    /** A host switch drops the host's capabilities, models, datasets and verdict, then reloads them. */
    fun selectHost(host: TrainingHost) {
        _state.update {
            it.copy(
                host = host,
                capabilities = Loadable.Idle,
                setup = null,
                models = Loadable.Idle,
                datasets = Loadable.Idle,
                validation = Loadable.Idle,
                validatedCanonical = null,
            )
        }
        loadCapabilities()
        loadModels()
        loadDatasets()
    }

    fun loadCapabilities(refresh: Boolean = false) {
        val host = _state.value.host
        scope.launch {
            _state.update { it.copy(capabilities = Loadable.Loading) }
            val result = load { controllerFor(host).capabilities(refresh) }
            _state.update { if (it.host == host) it.copy(capabilities = result) else it }
        }
    }

    /** Provisions the host's training runtime and follows the setup job's events. */
    fun setupRuntime() {
        val host = _state.value.host
        scope.launch {
            val controller = controllerFor(host)
            runCatchingCancellable {
                val start = controller.setupRuntime()
                _state.update { it.copy(setup = SetupProgress(start.jobId, start.state)) }
                controller.events(start.jobId).collect(SetupRuntimeCollector(this@TrainingWizardViewModel, start))
            }.onFailure { e -> _state.update { it.copy(error = failureOf(e)) } }
            loadCapabilities(refresh = true)
        }
    }

    internal fun onSetupEvent(jobId: String, event: TrainerEvent) {
        _state.update { s ->
            val setup = s.setup?.takeIf { it.jobId == jobId } ?: return@update s
            s.copy(
                setup = when (event) {
                    is TrainerEvent.Phase -> setup.copy(phase = event.name ?: setup.phase)
                    is TrainerEvent.Progress ->
                        setup.copy(what = event.what, done = event.done, total = event.total, unit = event.unit)
                    is TrainerEvent.State -> setup.copy(state = event.to ?: setup.state)
                    is TrainerEvent.Error -> setup.copy(
                        failure = FailureCodes.failure(event.code ?: "setup_failed", event.message, hint = event.hint),
                    )
                    is TrainerEvent.End -> setup.copy(state = event.state ?: setup.state, failure = event.failure ?: setup.failure)
                    else -> setup
                },
            )
        }
    }

    // ── base model ────────────────────────────────────────────────────────

    fun loadModels() {
        val host = _state.value.host
        scope.launch {
            _state.update { it.copy(models = Loadable.Loading) }
            val result = load { modelsOn(host) }
            _state.update { if (it.host == host) it.copy(models = result) else it }
        }
    }

    /** Resolves the draft's Hub repo and revision to a commit and pins it. */
    fun resolveRevision() {
        val lookup = hubLookup ?: return
        val draft = _state.value.draft
        val repo = draft[SpecLenses.BASE_REPO]?.trim().orEmpty()
        if (repo.isEmpty()) return
        _state.update { it.copy(hub = HubLookupState.Resolving) }
        scope.launch { resolveRevisionState(repo, draft[SpecLenses.BASE_REVISION], lookup) }
    }

    fun pickBaseFolder() {
        val fs = fileSystem ?: return
        scope.launch { pickBaseFolderAndSet(fs) }
    }

    // ── dataset ───────────────────────────────────────────────────────────

    fun loadDatasets() {
        val host = _state.value.host
        scope.launch {
            _state.update { it.copy(datasets = Loadable.Loading) }
            val result = load { controllerFor(host).datasets() }
            _state.update { if (it.host == host) it.copy(datasets = result) else it }
        }
    }

    /**
     * Points the draft at a dataset file: on this machine by its path (guessing the format from
     * its first line when the draft has none), on a remote host by uploading it.
     */
    fun useDatasetPath(path: String) {
        val host = _state.value.host
        val fs = fileSystem
        if (host !is TrainingHost.Local) {
            if (fs == null) return
            scope.launch { uploadDataset(fs, path, host, path.substringAfterLast('/').substringAfterLast('\\')) }
            return
        }
        hostPathEdit(path)
        if (fs == null || _state.value.draft[SpecLenses.DATASET_FORMAT] != null) return
        scope.launch {
            val head = runCatching { fs.readFileChunks(path, 64 * 1024)?.firstOrNull()?.decodeToString() }.getOrNull()
            val guess = head?.let(DatasetFormatGuess::fromFirstLine) ?: return@launch
            if (_state.value.draft[SpecLenses.DATASET_FORMAT] == null) dispatch(WizardAction.SetDatasetFormat(guess))
        }
    }

    /** A typed host path becomes the train reference as it is. */
    fun hostPathEdit(path: String) {
        dispatch(WizardAction.SetTrainRef(JsonObject(mapOf("source" to JsonPrimitive("path"), "path" to JsonPrimitive(path)))))
    }

    fun useRegisteredDataset(info: DatasetInfo) {
        dispatch(WizardAction.SetTrainRef(JsonObject(mapOf("source" to JsonPrimitive("dataset"), "id" to JsonPrimitive(info.id)))))
        info.formatGuess?.let { dispatch(WizardAction.SetDatasetFormat(it)) }
    }

    /** The first dropped .jsonl file is used; other files are ignored. */
    fun dropDatasetFiles(files: List<String>) {
        files.firstOrNull { it.lowercase().endsWith(".jsonl") }?.let(::useDatasetPath)
    }

    fun pickDatasetFile() {
        val fs = fileSystem ?: return
        scope.launch { pickDatasetFileAndUse(fs) }
    }

    fun setAlpacaColumns(instruction: String?, input: String?, output: String?) =
        dispatch(WizardAction.SetAlpacaColumns(instruction, input, output))

    /** Asks the host for its report on the dataset the draft points at. */
    fun inspectDataset() {
        val s = _state.value
        val train = s.draft[SpecLenses.DATASET_TRAIN] ?: return
        val format = s.draft[SpecLenses.DATASET_FORMAT] ?: return
        val host = s.host
        scope.launch {
            _state.update { it.copy(inspection = Loadable.Loading) }
            val request = InspectDatasetRequest(
                dataset = train,
                format = format,
                baseModel = s.draft[SpecLenses.BASE_MODEL],
                maxSeqLen = s.draft[SpecLenses.MAX_SEQ_LEN]?.toInt(),
                chatTemplate = s.draft[SpecLenses.CHAT_TEMPLATE],
            )
            val result = load { controllerFor(host).inspectDataset(request) }
            _state.update { if (it.host == host) it.copy(inspection = result) else it }
        }
    }

    /** Re-train data: the parent's own dataset, or one composed from the model's feedback. */
    fun useRetrainData(option: RetrainDataOption) {
        val s = _state.value
        val retrain = s.retrain ?: return
        if (s.composing != null) return
        if (option == RetrainDataOption.ORIGINAL) {
            val train = retrain.originalTrain ?: return
            dispatch(WizardAction.SetTrainRef(train))
            retrain.originalFormat?.let { dispatch(WizardAction.SetDatasetFormat(it)) }
            _state.update { it.copy(composed = option) }
            return
        }
        val modelName = retrain.parentModelId ?: return
        _state.update { it.copy(composing = option) }
        scope.launch {
            RetrainDataJob(this@TrainingWizardViewModel, s.host, option, retrain, modelName, s).run()
            _state.update { it.copy(composing = null) }
        }
    }

    /** The id of the parent's training set on the host, registering a path reference first. */
    internal suspend fun originalDatasetId(controller: TrainingController, originalTrain: JsonObject?): String? {
        val train = originalTrain ?: return null
        return when ((train["source"] as? JsonPrimitive)?.content) {
            "dataset" -> (train["id"] as? JsonPrimitive)?.content
            "path" -> (train["path"] as? JsonPrimitive)?.content?.let {
                controller.addDatasetFromPath(it, _state.value.retrain?.originalFormat).id
            }
            else -> null
        }
    }

    // ── validate and start ────────────────────────────────────────────────

    /** Has the host validate the plan; [resolve] debounces it (a retry runs at once). */
    fun validatePlan(resolve: Boolean = true) {
        validateJob?.cancel()
        val host = _state.value.host
        validateJob = scope.launch { ValidatePlanJob(resolve, this@TrainingWizardViewModel, host).run() }
    }

    /** Starts the run once nothing blocks it; the spec hash keys the start so a repeat is not doubled. */
    fun start() {
        val s = _state.value
        if (s.startBlockedReason != null || s.starting) return
        _state.update { it.copy(starting = true, error = null) }
        scope.launch {
            val result = runCatchingCancellable { controllerFor(s.host).start(s.canonicalJson, idempotencyKey = s.specHash) }
            _state.update {
                result.fold(
                    onSuccess = { started -> it.copy(starting = false, started = started) },
                    onFailure = { e -> it.copy(starting = false, error = failureOf(e)) },
                )
            }
        }
    }

    fun close() {
        scope.cancel()
    }

    private suspend fun <T> load(block: suspend () -> T): Loadable<T> =
        try {
            Loadable.Ready(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Loadable.Failed(failureOf(e))
        }

    /** Settings and Review show the host's plan, so a draft change there re-validates. */
    private val WizardStep.validates: Boolean
        get() = this == WizardStep.SETTINGS || this == WizardStep.REVIEW

    companion object {
        const val VALIDATE_DEBOUNCE_MILLIS = 600L

        /** The spec's file name from its name; characters unsafe in a file name become '-'. */
        fun specFileName(name: String?): String =
            (name?.trim()?.ifEmpty { null } ?: "training-spec").replace(Regex("[^A-Za-z0-9._-]"), "-") + ".json"

        fun sha256Of(chunks: List<ByteArray>): String =
            sha256Hex(chunks.fold(ByteArray(0)) { acc, b -> acc + b })

        fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}

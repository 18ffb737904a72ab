package com.seldaro.ai.ai

import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.fileSize
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.inference.ModelLoadException
import com.seldaro.ai.engine.registry.LocalModelRecord
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.registry.ModelStatus
import com.seldaro.ai.llama.ChatParams
import com.seldaro.ai.llama.GenerationParams
import com.seldaro.ai.llama.LlamaConfig
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingException
import com.seldaro.ai.training.TrainingTarget
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.remote.RemoteChatClient
import com.seldaro.ai.training.remote.RemoteChatEvent
import com.seldaro.ai.training.remote.RemoteChatRequest
import com.seldaro.ai.training.remote.RemoteModel
import java.util.concurrent.CancellationException
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The [AIProvider] for on-device chat models run with [LlamaEngine].
 *
 * Which weights get loaded depends on the engine:
 *
 *  - When the engine reads a real file, the model must first be installed via the
 *    Local Models manager.
 *
 *  - In the browser the engine streams a GGUF URL itself, so it is handed the
 *    catalog's download URL. Models larger than [STREAMING_MODEL_MAX_BYTES] are
 *    excluded from that path.
 *
 * With a [LocalModelRegistry] and an [InferenceRouter] wired, the provider lists and
 * loads what the registry reports instead of the raw catalog. With a training
 * targets store and a remote chat client factory wired, each target's models are
 * listed too, namespaced with [REMOTE_ID_PREFIX].
 */
class SeldaroLocalLlmProvider(
    private val engine: LlamaEngine,
    private val localModelManager: LocalModelManager,
    /** The model inventory to read chat models from; null keeps the legacy catalogue path. */
    private val registry: LocalModelRegistry? = null,
    /** The router that loads installed models. Only used together with [registry]. */
    private val router: InferenceRouter? = null,
    /** The configured training targets whose models are offered for chat. */
    private val targets: TrainingTargetsStore? = null,
    /** Builds the chat client for one training target. Only used together with [targets]. */
    private val remoteChat: ((TrainingTarget) -> RemoteChatClient)? = null,
    /** Deadline for one target's `/v1/models` listing. */
    private val remoteListTimeoutMillis: Long = REMOTE_LIST_TIMEOUT_MILLIS,
    /** How long one target's listing is served from cache. */
    private val remoteListCacheMillis: Long = REMOTE_LIST_CACHE_MILLIS,
) : AIProvider {

    override val name: String = "Larkspur Local"
    override val identifier: String = "seldaro-local"

    // No key, no subscription.
    override val requiresApiKey: Boolean = false
    override val requiresSubscription: Boolean = false

    private val registryPath: RegistryPath? =
        if (registry != null && router != null) RegistryPath(registry, router) else null

    private val remotePath: RemotePath? =
        if (targets != null && remoteChat != null) RemotePath(targets, remoteChat) else null

    /**
     * What each configured training target's last `/v1/models` listing produced.
     * Updated as a side effect of [listModels]; empty until a listing has run.
     */
    private val _remoteTargetStatus = MutableStateFlow<List<RemoteTargetStatus>>(emptyList())
    val remoteTargetStatus: StateFlow<List<RemoteTargetStatus>> = _remoteTargetStatus.asStateFlow()

    // Per-target listing cache, keyed by target name + "\n" + endpoint. Entries of
    // targets that are no longer configured are dropped whenever a fresh listing is
    // stored.
    private class CachedListing(val at: TimeMark, val listing: TargetListing)
    private val remoteCacheLock = Mutex()
    /**
     * The HashMap is not thread-safe on its own; the mutex serialises access from the concurrent
     * listings.
     */
    private val remoteCache = HashMap<String, CachedListing>() // Every read/write runs under remoteCacheLock.

    init {
        // True when exactly one of the pair is wired. That half is ignored, since registryPath
        // needs both.
        if ((registry == null) != (router == null)) {
            Logger.w(
                "SeldaroLocalLlmProvider",
                "registry and router are wired together or not at all; with only one of " +
                    "them the provider stays on the legacy catalogue path",
            )
        }
        // As with the registry pair, one half alone leaves remotePath null.
        if ((targets == null) != (remoteChat == null)) {
            Logger.w(
                "SeldaroLocalLlmProvider",
                "remote targets need both the targets store and a chat client factory; " +
                    "remote chat is off",
            )
        }
    }

    /**
     * Available when a configured training target or the path [chat] takes can answer: with the
     * registry wired, a chat model in the registry; otherwise a supported engine.
     */
    override suspend fun isAvailable(): Boolean =
        hasRemoteTargets() || registryPath?.let { registryChatRows(it.registry, refresh = false).isNotEmpty() } ?: engine.isSupported

    /** True when at least one training target is configured. */
    private fun hasRemoteTargets(): Boolean =
        remotePath?.targets?.let { store -> store.targets.value.isNotEmpty() } ?: false

    /**
     * What the provider can chat with right now: the registry's chat rows when the
     * registry path is wired, otherwise the catalogue models the engine can load,
     * followed by the models of every configured training target.
     */
    override suspend fun listModels(): List<AIModel> {
        val registry = registryPath
        val local = if (registry != null) {
            // Listing refreshes the registry so newly installed or imported files show up.
            registryChatRows(registry.registry, refresh = true).map {
                chatModel(it.id, it.displayName, it.contextWindow, it.supportsTools)
            }
        } else {
            availableChatModels().map { (entry, _) ->
                chatModel(
                    id = entry.id,
                    displayName = entry.displayName,
                    contextWindow = entry.capabilities.contextWindowTokens,
                    supportsTools = entry.capabilities.toolUse,
                )
            }
        }
        val remote = remotePath ?: return local
        return local + remoteChatRows(remote).map {
            chatModel(it.id, it.displayName, it.contextWindow, it.supportsTools)
        }
    }

    // No key to validate, but the check must fail when nothing can answer.
    override suspend fun validateApiKey(apiKey: String): ValidationResult =
        if (isAvailable()) {
            ValidationResult.Success
        } else {
            ValidationResult.Failure("Install a chat model from Local Models first.", false)
        }

    override fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>): Flow<ChatChunk> =
        chat(model, messages, tools, maxTokens = null)

    /**
     * Streams a completion.
     *
     * [maxTokens] caps the reply; null lets the registry path use the engine's
     * default and keeps the legacy path at [LEGACY_MAX_TOKENS].
     */
    fun chat(model: String, messages: List<ChatMessage>, tools: List<ToolDefinition>, maxTokens: Int?): Flow<ChatChunk> {
        // This check runs when chat is called, not when the returned flow is collected, because it
        // sits outside every flow builder. So 0 or a negative value throws at the call site.
        require(maxTokens == null || maxTokens > 0) {
            "maxTokens must be positive (got $maxTokens)"
        }
        // A namespaced id goes to the training target that lists it.
        val remote = remotePath
        // An "@" id is routed remotely only when the remote path is wired. Otherwise it falls to
        // the local paths and is reported as not available.
        if (remote != null && model.startsWith(REMOTE_ID_PREFIX)) {
            return remoteChatFlow(remote, model, messages, tools, maxTokens)
        }
        val registry = registryPath ?: return legacyChat(model, messages, tools, maxTokens)
        return registryChat(registry, model, messages, tools, maxTokens)
    }

    /**
     * The no-registry path: resolve the requested model against [availableChatModels]
     * and fail with a message naming the fix plus what *is* installed.
     */
    private fun legacyChat(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        if (!engine.isSupported) {
            emit(errorChunk("Embedded llama.cpp isn't supported on this platform."))
            return@flow
        }
        val available = availableChatModels()
        val target = available.find { it.first.id == model }
        if (target == null) {
            // "(none)" stands in when nothing is installed, so the message never ends in an empty
            // list.
            val installed = available.joinToString(", ") { it.first.displayName }.ifBlank { "(none)" }
            val how = if (engine.requiresLocalFile) {
                "Open Local Models → Install"
            } else {
                "In-browser local models aren't available on this device. Add a hosted model API key in Settings (Claude / OpenAI / Gemini), or use the Larkspur AI desktop app to run models locally"
            }
            emit(errorChunk("Model '$model' isn't available. $how. Available chat models: $installed."))
            return@flow
        }
        val (entry, weightPath) = target
        // The engine is reloaded only when a different model is requested. Consecutive chats with
        // the same model reuse the loaded weights.
        if (engine.loadedModelId.value != entry.id) {
            try {
                // The context is capped at 8192 tokens below the model's full window.
                val config = LlamaConfig(
                    entry.capabilities.contextWindowTokens.coerceAtMost(8192),
                    -1,
                )
                engine.load(entry.id, weightPath, config)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Throwable) {
                val detail = t.message ?: t::class.simpleName
                val reason = if (!engine.requiresLocalFile) {
                    "Couldn't load ${entry.displayName} in the browser (out of memory). " +
                        "This device can't run this model locally — switch to a hosted " +
                        "model (add a Claude / OpenAI / Gemini API key in Settings) or use " +
                        "the Larkspur AI desktop app for local inference. [$detail]"
                } else {
                    "Couldn't load ${entry.displayName} — the model file looks incomplete " +
                        "or corrupt. Delete and reinstall it in Local Models. [$detail]"
                }
                Logger.w("SeldaroLocalLlmProvider", "load failed for ${entry.id}: $detail")
                emit(errorChunk(reason))
                return@flow
            }
        }
        val messagesWithTools = withTools(messages, tools)
        val prompt = renderChatPrompt(entry.family, messagesWithTools)
        try {
            val raw = StringBuilder()
            engine.generate(
                prompt,
                GenerationParams(
                    maxTokens = maxTokens ?: LEGACY_MAX_TOKENS,
                    stopSequences = stopSequencesFor(entry.family),
                ),
            ).collect { token ->
                // Each piece is streamed as it arrives; the last one closes the reply
                // with the tool calls parsed from the whole output.
                raw.append(token.text)
                emit(ChatChunk(text = token.text, toolCalls = null, isComplete = false, finishReason = null))
                // The final token's text goes out as an ordinary chunk first. The closing chunk
                // after it carries only the tool calls and finish reason.
                if (token.isFinal) {
                    emit(terminalChunk(raw.toString(), tools, STOP))
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            Logger.e("SeldaroLocalLlmProvider", "generate failed for ${entry.id}", t)
            emit(errorChunk("Generation failed: ${t.message ?: t::class.simpleName}"))
        }
    }

    /**
     * The catalogue chat models the bundled engine can answer with right now, each
     * paired with a path the engine can load: the installed file, or on the web the
     * first download URL.
     */
    private suspend fun availableChatModels(): List<Pair<ModelCatalogEntry, String>> {
        val catalogChatModels = LocalModelCatalog.all.filter { it.task == ModelTask.CHAT }
        return if (engine.requiresLocalFile) {
            // Without file support in the model manager, no installed model can be found, so the
            // list is empty.
            if (!localModelManager.isSupported) return emptyList()
            val installed = localModelManager.installedModels()
            catalogChatModels.mapNotNull { entry ->
                val weight = installed.find { it.id == entry.id }?.modelFile()?.takeIf { file ->
                    // A file well below nine tenths of the catalogue size is a partial
                    // download; an unknown size skips the check.
                    entry.sizeBytes <= 0L || fileSize(file) >= entry.sizeBytes * 9 / 10
                }
                weight?.let { entry to it }
            }
        } else {
            // The engine streams weights over HTTP itself, so only models small
            // enough to stream are offered.
            catalogChatModels.filter {
                // Catalogue entries whose size is unknown (zero or less) pass this limit. Entries
                // with no download URL are dropped by the next step.
                it.sizeBytes <= STREAMING_MODEL_MAX_BYTES
            }.mapNotNull { entry ->
                entry.downloadUrls.firstOrNull()?.let { entry to it }
            }
        }
    }

    /**
     * The registry path: load the engine [InferenceRouter] holds for the requested
     * model, then stream its completion as chunks.
     *
     *  - no chat row and no record for the id -> [notAvailableText];
     *  - a record that is available and runnable but not a chat row -> [notChatText];
     *  - any other record is handed to the router, whose refusal is reported with
     *    its code;
     *  - a failure mid-generation is reported as the final chunk.
     */
    private fun registryChat(
        path: RegistryPath,
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        // The chat path does not refresh the registry; only listModels re-reads the disk. This
        // keeps starting a chat from paying for a rescan.
        val availableRows = registryChatRows(path.registry, refresh = false)
        val row = availableRows.find { it.id == model }
            ?: run {
                val known = recordOrNull(path.registry, model)
                if (known == null) {
                    emit(errorChunk(notAvailableText(model, availableRows)))
                    return@flow
                }
                // The record's own id is looked up again because the requested string matched no
                // row directly. If that id is a listed chat row, the chat goes on with that row.
                availableRows.find { it.id == known.id } ?: run {
                    val unlisted = LocalChatRow(known, LocalModelCatalog.findById(known.id))
                    // Only an available, runnable record that is still not a chat row is rejected
                    // here. Any other record, such as one not yet available, is passed to the
                    // router, whose refusal carries a specific code.
                    if (known.status == ModelStatus.AVAILABLE && known.isRunnableGguf()) {
                        emit(errorChunk(notChatText(unlisted.displayName, known)))
                        return@flow
                    }
                    unlisted
                }
            }
        // Cancellation is rethrown before the broader catches, so a cancelled collection is not
        // reported to the user as a load failure.
        val loaded = try {
            path.router.engineFor(row.id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (refused: ModelLoadException) {
            Logger.w("SeldaroLocalLlmProvider", "load refused for ${row.id}: ${refused.code}: ${refused.message}")
            emit(errorChunk(classifiedText("Couldn't load ${row.displayName}", refused.code, refused.message, refused.hint)))
            return@flow
        } catch (t: Throwable) {
            Logger.w("SeldaroLocalLlmProvider", "load failed for ${row.id}: ${t.message}", t)
            emit(errorChunk(
                classifiedText(
                    "Couldn't load ${row.displayName}",
                    MODEL_LOAD_FAILED,
                    t.message ?: t::class.simpleName,
                    null,
                ),
            ))
            return@flow
        }
        val fullText = StringBuilder()
        var streamError: Throwable? = null
        loaded.chat(
            withTools(messages, tools),
            ChatParams(maxTokens),
        ).catch { streamError = it }
            .collect { token ->
                fullText.append(token)
                emit(ChatChunk(text = token, toolCalls = null, isComplete = false, finishReason = null))
            }
        streamError?.let {
            Logger.w("SeldaroLocalLlmProvider", "generation failed for ${row.id}: ${it.message}", it)
            emit(errorChunk(generationFailureText(row.displayName, it)))
            return@flow
        }
        emit(terminalChunk(fullText.toString(), tools, STOP))
    }

    /**
     * The available chat models of [registry], one row per id, catalogue models
     * first in catalogue order, then the rest in the registry's order.
     */
    private suspend fun registryChatRows(registry: LocalModelRegistry, refresh: Boolean): List<LocalChatRow> {
        if (refresh) {
            try {
                registry.refresh()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Exception) {
                // A failed re-read still lists what the registry already knows.
                Logger.w("SeldaroLocalLlmProvider", "the local model registry could not re-read the disk: ${t.message}", t)
            }
        }
        // If the registry can't list, the result is an empty list rather than an error. listModels
        // then shows no local models, and a chat falls through to the record lookup.
        val available = try {
            registry.chatModels()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            Logger.w("SeldaroLocalLlmProvider", "the local model registry could not list chat models: ${t.message}", t)
            return emptyList()
        }
        // Rows that aren't AVAILABLE are dropped. For a repeated id, distinctBy keeps the first
        // record.
        val rows = available
            .filter { record -> record.status == ModelStatus.AVAILABLE }
            .distinctBy { it.id }
            .map { LocalChatRow(it, LocalModelCatalog.findById(it.id)) }
        // Example: if the catalogue holds A, B, C and the registry yields x, C, A, the rows come
        // out as A, C, x. Catalogue models come first in catalogue order, and unknown files follow
        // in registry order.
        val catalogOrder = LocalModelCatalog.all.withIndex().associate { (index, entry) -> entry.id to index }
        val (known, onDisk) = rows.partition { it.catalog != null }
        return known.sortedBy { catalogOrder[it.id] } + onDisk
    }

    /** The record for [id], or null when the registry doesn't know it or the lookup fails. */
    private suspend fun recordOrNull(registry: LocalModelRegistry, id: String): LocalModelRecord? =
        try {
            registry.get(id)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            Logger.w("SeldaroLocalLlmProvider", "registry lookup of $id failed: ${t.message}", t)
            null
        }

    /** The no-such-model line, with the names the user can pick from. */
    private fun notAvailableText(model: String, rows: List<LocalChatRow>): String {
        val installed = rows.joinToString(", ") { it.displayName }.ifBlank { "(none)" }
        return "Model '$model' isn't available. " +
            "Open Local Models → Install or Import a model. " +
            "Available chat models: $installed."
    }

    /** The line for a registered model that is not a chat model. */
    private fun notChatText(displayName: String, record: LocalModelRecord): String =
        classifiedText(
            "$displayName isn't a chat model",
            "not_chat_loadable",
            record.task?.let { "It is registered with the '$it' task" }
                ?: "It carries no chat template and was not registered as a chat model",
            "Pick a chat model, or import the file again with the chat task.",
        )

    // ---- Remote chat ----

    /** Streams a chat with a model listed by one of the configured training targets. */
    private fun remoteChatFlow(
        path: RemotePath,
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition>,
        maxTokens: Int?,
    ): Flow<ChatChunk> = flow {
        val ref = RemoteModelRef.parse(model)
        // The target is matched by name only. A target renamed since the listing makes the id
        // unresolvable.
        val target = ref?.let { parsed -> path.targets.targets.value.find { it.name == parsed.target } }
        if (ref == null || target == null) {
            emit(errorChunk("Model '$model' isn't available. Its model target is no longer configured."))
            return@flow
        }
        val fullText = StringBuilder()
        try {
            val request = RemoteChatRequest(ref.modelId, remotePromptMessages(withTools(messages, tools)), maxTokens)
            path.clientFor(target).chat(request).collect { event ->
                if (event !is RemoteChatEvent.Delta) return@collect
                fullText.append(event.text)
                emit(ChatChunk(text = event.text, toolCalls = null, isComplete = false, finishReason = null))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            emit(errorChunk(remoteFailureText("${target.name} couldn't answer", t)))
            return@flow
        }
        emit(terminalChunk(fullText.toString(), tools, STOP))
    }

    /** Lists every configured target at once and publishes their statuses. */
    private suspend fun remoteChatRows(path: RemotePath): List<RemoteChatRow> {
        val configured = path.targets.targets.value
        // Targets are listed concurrently, so listModels waits about as long as the slowest
        // target, bounded by remoteListTimeoutMillis each. awaitAll keeps the configured order.
        // fetchTarget turns every non-cancellation failure into a listing, so one bad target can't
        // fail the others.
        val listings = coroutineScope {
            configured.map { target -> async { listTarget(path, target) } }.awaitAll()
        }
        // The status list is replaced wholesale on each listing, one entry per configured target
        // in configured order.
        _remoteTargetStatus.value = listings.map { it.status }
        return listings.flatMap { it.rows }
    }

    /** One target's listing, served from cache while it is fresh. */
    internal suspend fun listTarget(path: RemotePath, target: TrainingTarget): TargetListing {
        // The endpoint is part of the key, so editing a target's endpoint under the same name
        // misses the old entry instead of serving the previous server's models.
        val key = target.name + "\n" + target.endpoint
        val cached = remoteCacheLock.withLock {
            // A listing is served from cache only while it is younger than remoteListCacheMillis.
            // With the default 15000, a listing taken 14.9 s ago is reused and one taken 15 s ago
            // is fetched again. A cache time of zero or less never serves from cache.
            remoteCache[key]?.takeIf { it.at.elapsedNow().inWholeMilliseconds < remoteListCacheMillis }
        }
        cached?.let { return it.listing }
        // The fetch runs outside the lock, so one slow target doesn't hold up cache reads for the
        // others. Two callers that miss at the same moment both fetch, and the later store wins.
        val listing = fetchTarget(path, target)
        remoteCacheLock.withLock {
            // The live set is re-read after the fetch. A target removed or re-pointed while its
            // listing was in flight is not cached, and stale keys of every other dropped target
            // are pruned in the same pass.
            val live = path.targets.targets.value.mapTo(HashSet()) { it.name + "\n" + it.endpoint }
            remoteCache.keys.retainAll(live)
            if (key in live) {
                remoteCache[key] = CachedListing(TimeSource.Monotonic.markNow(), listing)
            }
        }
        return listing
    }

    /** Asks one target for its models; any failure becomes a listing with no rows. */
    private suspend fun fetchTarget(path: RemotePath, target: TrainingTarget): TargetListing {
        val models = try {
            // A timeout makes withTimeoutOrNull return null, which is reported as
            // remote_unreachable like a connection failure.
            withTimeoutOrNull(remoteListTimeoutMillis) { path.clientFor(target).models() }
                ?: return downTarget(
                    target,
                    "remote_unreachable",
                    "${target.endpoint} did not answer /v1/models within ${remoteListTimeoutMillis}ms.",
                    FailureCodes.remedy("remote_unreachable"),
                )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: TrainingException) {
            return downTarget(target, e.code, e.message ?: e.code, e.hint)
        } catch (e: Exception) {
            return downTarget(
                target,
                "remote_unreachable",
                "${target.endpoint} is not reachable (${e.message ?: e::class.simpleName}).",
                FailureCodes.remedy("remote_unreachable"),
            )
        }
        val rows = models
            .filter { it.isChatServable() }
            .distinctBy { it.id }
            .map { RemoteChatRow(target, it) }
        return TargetListing(rows, RemoteTargetStatus(target.name, target.endpoint, rows.map { it.id }))
    }

    private fun downTarget(target: TrainingTarget, code: String, reason: String, hint: String?): TargetListing {
        Logger.w("SeldaroLocalLlmProvider", "remote target ${target.name} lists no models: $code: $reason")
        return TargetListing(
            emptyList(),
            RemoteTargetStatus(
                target.name,
                target.endpoint,
                emptyList(),
                code,
                reason,
                hint ?: FailureCodes.ALL[code]?.remedy,
            ),
        )
    }

    internal fun withTools(messages: List<ChatMessage>, tools: List<ToolDefinition>): List<ChatMessage> =
        if (tools.isNotEmpty()) injectToolsIntoSystemMessage(messages, tools) else messages

    internal fun terminalChunk(fullText: String, tools: List<ToolDefinition>, finishReason: String): ChatChunk {
        // Tool calls are parsed from the whole reply only when tools were offered. Any call found
        // replaces the finish reason with "tool_calls".
        val calls = if (tools.isNotEmpty()) parseToolCalls(fullText) else emptyList()
        return ChatChunk(
            text = "",
            toolCalls = calls.ifEmpty { null },
            isComplete = true,
            finishReason = if (calls.isNotEmpty()) "tool_calls" else finishReason,
        )
    }

    private fun generationFailureText(displayName: String, error: Throwable): String =
        when (error) {
            is ModelLoadException ->
                classifiedText("$displayName stopped answering", error.code, error.message, error.hint)
            else -> "Generation failed: ${error.message ?: error::class.simpleName}"
        }

    internal fun remoteFailureText(what: String, error: Throwable): String =
        when (error) {
            is TrainingException -> classifiedText(what, error.code, error.message, error.hint)
            is ModelLoadException -> classifiedText(what, error.code, error.message, error.hint)
            else -> classifiedText(what, "remote_unreachable", error.message ?: error::class.simpleName, null)
        }

    private fun chatModel(id: String, displayName: String, contextWindow: Int, supportsTools: Boolean) =
        AIModel(
            id = id,
            displayName = displayName,
            provider = identifier,
            contextWindow = contextWindow,
            supportsTools = supportsTools,
            capabilities = ModelCapabilities(
                contextWindow, supportsTools, false, true, true,
                inputPricePerMToken = 0.0, outputPricePerMToken = 0.0,
            ),
        )

    /**
     * isComplete is true, so an error chunk is always the last chunk a flow emits.
     */
    internal fun errorChunk(message: String) = ChatChunk(message, isComplete = true, finishReason = "error")

    /**
     * A target's model listing and the status it produced, as one cacheable unit,
     * so [listModels] and the status flow agree about what that target showed.
     */
    internal class TargetListing(val rows: List<RemoteChatRow>, val status: RemoteTargetStatus)

    private class RegistryPath(val registry: LocalModelRegistry, val router: InferenceRouter)

    internal class RemotePath(val targets: TrainingTargetsStore, val clientFor: (TrainingTarget) -> RemoteChatClient)

    internal class LocalChatRow(val record: LocalModelRecord, val catalog: ModelCatalogEntry?) {
        val id: String get() = record.id
        // Catalogue metadata wins over the record's for name, context and tool use. A file unknown
        // to the catalogue is treated as tool-less.
        val displayName: String get() = catalog?.displayName ?: record.displayName
        val contextWindow: Int
            get() = catalog?.capabilities?.contextWindowTokens ?: contextTokens(record.ctxLen)
        val supportsTools: Boolean
            get() = catalog?.capabilities?.toolUse ?: false
    }

    /** One model listed by a training target, named after the target it lives on. */
    internal class RemoteChatRow(target: TrainingTarget, model: RemoteModel) {
        private val catalog: ModelCatalogEntry? = LocalModelCatalog.findById(model.id)
        val id: String = RemoteModelRef(target.name, model.id).id
        /**
         * The target name in the label tells apart the same model served by two targets.
         */
        val displayName: String = "${catalog?.displayName ?: model.name ?: model.id} (@${target.name})"
        val contextWindow: Int = catalog?.capabilities?.contextWindowTokens ?: contextTokens(model.ctx)
        val supportsTools: Boolean = catalog?.capabilities?.toolUse ?: false
    }

    private companion object {
        const val STREAMING_MODEL_MAX_BYTES = 1_500_000_000L
        const val LEGACY_MAX_TOKENS = 1024
        const val REMOTE_ID_PREFIX = "@"
        const val STOP = "stop"
        const val MODEL_LOAD_FAILED = "model_load_failed"
        const val REMOTE_LIST_TIMEOUT_MILLIS = 5000L
        const val REMOTE_LIST_CACHE_MILLIS = 15000L
    }
}

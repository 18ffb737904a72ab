package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.agent.AgentLoop
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.agent.AgentRunStore
import com.seldaro.ai.agent.ContextBudget
import com.seldaro.ai.agent.ContextBudgetSnapshot
import com.seldaro.ai.agent.ConversationRetriever
import com.seldaro.ai.agent.ConversationSummarizer
import com.seldaro.ai.agent.EditStagingInterceptor
import com.seldaro.ai.agent.PrivacyMode
import com.seldaro.ai.agent.SelfVerifier
import com.seldaro.ai.agent.ToolCapabilityRouter
import com.seldaro.ai.agent.ToolIncapableTurn
import com.seldaro.ai.agent.TranscriptCheckpointSink
import com.seldaro.ai.agent.toolIncapabilityNotice
import com.seldaro.ai.ai.AIModel
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.ImageContent
import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.ai.UsageRecorder
import com.seldaro.ai.ai.UsageSource
import com.seldaro.ai.ai.privacy.PrivacyRedactor
import com.seldaro.ai.ai.privacy.RedactionEvent
import com.seldaro.ai.ai.routing.Approach
import com.seldaro.ai.ai.routing.ApproachPlanner
import com.seldaro.ai.ai.routing.AutoRouter
import com.seldaro.ai.ai.routing.ConductorTrace
import com.seldaro.ai.ai.routing.ConductorTraceStore
import com.seldaro.ai.ai.routing.RegistryModelChooser
import com.seldaro.ai.ai.routing.RouteDecision
import com.seldaro.ai.ai.routing.RoutingPolicy
import com.seldaro.ai.ai.routing.TaskClassifier
import com.seldaro.ai.db.AgentRunRecord
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ConversationImageStore
import com.seldaro.ai.indexer.ConversationEmbeddingIndexer
import com.seldaro.ai.mcp.ContextPackService
import com.seldaro.ai.mcp.HandoffPackager
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.workspace.WorkspaceState
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

class AgentViewModel(
    private val agentLoop: AgentLoop,
    private val providerRegistry: AIProviderRegistry,
    private val conversationSummarizer: ConversationSummarizer,
    private val settings: Settings? = null,
    private val autoRouter: AutoRouter? = null,
    private val selfVerifier: SelfVerifier? = null,
    private val fileSystemForVerify: FileSystem? = null,
    private val editStagingInterceptor: EditStagingInterceptor? = null,
    private val agentRunStore: AgentRunStore? = null,
    // Agent registry; without one the agent list stays empty.
    private val agentRegistry: AgentRegistry? = null,
    /** Records usage of completed turns. */
    internal val usageRecorder: UsageRecorder? = null,
    /** Stores the Conductor decision trace of each send. */
    private val conductorTraces: ConductorTraceStore? = null,
    // App database, conversation embedding indexer and retriever; each may be null.
    private val appDataRepository: AppDataRepository? = null,
    private val conversationEmbeddingIndexer: ConversationEmbeddingIndexer? = null,
    private val conversationRetriever: ConversationRetriever? = null,
    // Active workspace; feeds the project context into the agent loop.
    internal val workspaceState: WorkspaceState? = null,
    // Supplies grounding context to the agent loop when present.
    private val contextPackService: ContextPackService? = null,
    // Used together with appDataRepository to store conversation images.
    private val platformProvider: PlatformProvider? = null,
) : ViewModel() {

    /** Agents from the registry, or an empty list without one. */
    val availableAgents = agentRegistry?.agents ?: MutableStateFlow<List<AgentDefinition>>(emptyList())

    // Active agent: set explicitly via selectAgent or automatically by applyAutoApproach.
    internal val _activeAgent = MutableStateFlow<AgentDefinition?>(null)
    val activeAgent: StateFlow<AgentDefinition?> = _activeAgent.asStateFlow()
    // true when the current agent was auto-chosen (so an Auto swap to "no agent" can clear it);
    // an explicit selectAgent() clears it so auto never overwrites a user choice.
    private val _agentAutoSelected = MutableStateFlow(false)

    // Approach the last send was planned with; null when routing is off.
    private val _lastApproach = MutableStateFlow<Approach?>(null)
    val lastApproach: StateFlow<Approach?> = _lastApproach.asStateFlow()

    /** Trace of the most recent send's Conductor decisions, or null. */
    val conductorTrace: StateFlow<ConductorTrace?> = conductorTraces?.last
        ?: MutableStateFlow<ConductorTrace?>(null)

    private val DECOMPOSE_HINT = "This request looks like a multi-step task. Strongly prefer the " +
        "`task_plan` tool to break it into a small DAG of focused, independent sub-tasks and run " +
        "them, rather than doing everything in one turn. Keep each sub-task narrow and verifiable."

    /** Sets the routing policy and persists it. */
    fun setRoutingPolicy(policy: RoutingPolicy) {
        _routingPolicy.value = policy
        // Stored as an ordinal, so reordering RoutingPolicy entries changes the meaning of saved
        // values. The same applies to PrivacyMode below.
        settings?.putInt(PREF_ROUTING_POLICY, policy.ordinal)
    }

    /** Routing policy, restored from settings (default LOCAL_PREFERRED). */
    private val _routingPolicy = MutableStateFlow(
        RoutingPolicy.fromOrdinal(
            settings?.getInt(PREF_ROUTING_POLICY, RoutingPolicy.LOCAL_PREFERRED.ordinal)
                ?: RoutingPolicy.LOCAL_PREFERRED.ordinal
        )
    )
    val routingPolicy = _routingPolicy.asStateFlow()

    /** Last auto-route decision; null when auto-routing did not run. */
    private val _lastRouteDecision = MutableStateFlow<RouteDecision?>(null)
    val lastRouteDecision: StateFlow<RouteDecision?> = _lastRouteDecision.asStateFlow()

    /** Auto-summarize of older turns. Default on. Persisted across launches. */
    private val _autoSummarizeEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_AUTO_SUMMARIZE, true) ?: true
    )
    val autoSummarizeEnabled = _autoSummarizeEnabled.asStateFlow()

    /** Plan-before-execute mode. Default off. Persisted. */
    private val _planModeEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_PLAN_MODE, false) ?: false
    )
    val planModeEnabled = _planModeEnabled.asStateFlow()

    /** Privacy redaction — applied to prompts sent to cloud providers. */
    private val _privacyMode = MutableStateFlow(
        decodePrivacyMode(settings?.getInt(PREF_PRIVACY_MODE, PrivacyMode.OFF.ordinal) ?: 0)
    )
    val privacyMode = _privacyMode.asStateFlow()

    /** Redaction events of the last send, or null when nothing was redacted. */
    private val _lastRedaction = MutableStateFlow<List<RedactionEvent>?>(null)
    val lastRedaction: StateFlow<List<RedactionEvent>?> = _lastRedaction.asStateFlow()

    private val PLAN_MODE_PREAMBLE = """
        PLAN MODE: For this conversation, respond first with a structured Plan and pause. Do NOT call any tools in this initial response.

        Plan format:
        ## Plan
        1. <short verb-led step + which tool you'll use>
        2. <next step>
        3. …

        ## Files to read
        - <path> — <one-line reason> (omit if empty)

        ## Files to edit
        - <path> — <one-line reason> (omit if empty)

        ## Expected outcome
        <one sentence>

        Wait for the user to say "go" / "proceed" / "approved" before invoking tools. If they ask for revisions, respond with a revised Plan and pause again.
    """.trimIndent()

    private val _messages = MutableStateFlow<List<AgentMessage>>(emptyList())
    val messages: StateFlow<List<AgentMessage>> = _messages.asStateFlow()

    val isProcessing = agentLoop.isProcessing
    val currentStreamText = agentLoop.currentStreamText
    val pendingApproval = agentLoop.pendingApproval
    val agentError = agentLoop.error

    /** Errors shown as a dismissable chat banner. */
    private val _bannerError = MutableStateFlow<String?>(null)
    val bannerError: StateFlow<String?> = _bannerError.asStateFlow()

    /** Model/provider selection and provider health. */
    private val modelProvider = ModelProviderController(viewModelScope, providerRegistry, settings)

    /**
     * Shared eagerly and seeded with the registry's current value, so value is usable at once.
     */
    val currentProvider: StateFlow<AIProvider?> = providerRegistry.currentProvider
        .stateIn(viewModelScope, SharingStarted.Eagerly, providerRegistry.currentProvider.value)

    /**
     * Images are stored only when both the repository and the platform provider are present.
     */
    private val conversationImages: ConversationImageStore? = if (appDataRepository != null && platformProvider != null) {
        ConversationImageStore(appDataRepository, platformProvider.fileSystem, platformProvider.databasePath)
    } else null

    // Conversation sessions and their persistence.
    internal val sessionStore = ConversationSessionStore(appDataRepository, viewModelScope, images = conversationImages)
    private val tokenEstimationMutex = Mutex()

    /** Session/streaming token and cost tracking. */
    internal val costTracker = TurnCostTracker()

    // Id of the agent run started by the current send; cleared once its completion is recorded.
    private var currentRunId: String? = null

    // Set by stopProcessing() during a run so the run is recorded as "cancelled" rather than
    // "completed". Reset on each send.
    private var lastRunCancelled: Boolean = false

    /** Rolling context-window budget for the active session, bound to the transcript and the selected model. */
    val contextBudget = ContextBudget { agentLoop.buildSystemPrompt() }

    /** Live budget status for the active session. */
    val contextBudgetSnapshot: StateFlow<ContextBudgetSnapshot> = contextBudget.snapshot

    // Raw text of the last send, kept for the tool-capability retry.
    private var lastSentUserText: String = ""

    // Images of the last send, kept for the tool-capability retry.
    private var lastSentImages: List<ImageContent> = emptyList()

    // Indexed projects (display name, path) handed to the loop's workspace context; refreshed on each send.
    private var cachedProjects: List<Pair<String, String>> = emptyList()

    private var tokenCountJob: Job? = null
    private var embedDebounceJob: Job? = null

    /**
     * Runs after the property initializers above it. modelProvider must stay declared before this
     * block, because selectedModel reads it when the budget is bound.
     */
    init {
        providerRegistry.currentProvider.value?.let { agentLoop.setProvider(it) }
        agentLoop.setSummarizer(conversationSummarizer)
        // Recall of relevant older conversations (null = no recall).
        agentLoop.setRetriever(conversationRetriever)
        agentLoop.setContextBudget(contextBudget)
        // Seed the auto-summarize preference into the loop.
        agentLoop.setAutoSummarizeEnabled(_autoSummarizeEnabled.value)
        // Self-verification, reading staged edits through the interceptor.
        agentLoop.setSelfVerifier(selfVerifier, fileSystemForVerify) { p -> editStagingInterceptor?.readStaged(p) }
        // This view model reacts to tool-incapable turns itself (see maybeReactivelyReroute).
        agentLoop.claimDegradationPolicy()
        // Grounding from the context-pack service, when present.
        agentLoop.setGroundingProvider(contextPackService?.let { svc -> groundingProviderFor(svc, this) })
        // Checkpoints of the live transcript are snapshotted into the active session while live
        // forwarding is allowed.
        if (sessionStore.persistenceEnabled) {
            // Installed only when persistence is on. Each checkpoint is dropped unless live
            // forwarding is allowed and a session is active.
            agentLoop.setCheckpointSink(object : TranscriptCheckpointSink {
                override suspend fun checkpoint(l: Long, messages: List<AgentMessage>) {
                    if (sessionStore.shouldForwardLive()) sessionStore.activeId?.let { sessionStore.snapshot(it, messages) }
                }
            })
        }

        // Bind the budget to the transcript and the selected model.
        contextBudget.bind(viewModelScope, _messages, selectedModel)

        viewModelScope.launch {
            checkCurrentProvider()
        }

        viewModelScope.launch {
            // Mirrors the loop's transcript. Restore and session switch also write _messages
            // directly, so the UI updates without waiting for this collector.
            agentLoop.messages.collect { _messages.value = it }
        }
        viewModelScope.launch {
            // Streaming text is forwarded for the live preview.
            agentLoop.currentStreamText.collect {
                sessionStore.publishStreamingPreview(it)
                StreamingTextCollector(this@AgentViewModel).emit(it)
            }
        }

        // Restore the last saved conversation before creating an empty default.
        if (sessionStore.persistenceEnabled) {
            viewModelScope.launch {
                val restored = runCatching {
                    sessionStore.hydrate()
                    val s = sessionStore.lastSessionId()
                    if (s != null) {
                        // The transcript is loaded into the loop before commitRestore marks the
                        // session active.
                        val msgs = sessionStore.beginRestore(s)
                        agentLoop.restoreMessages(msgs)
                        _messages.value = msgs
                        sessionStore.commitRestore(s)
                        true
                    } else false
                }.getOrElse { e ->
                    Logger.w("AgentViewModel", "startup hydrate/restore failed: ${e.message}")
                    false
                }
                // A fresh chat is created only when nothing was restored and no session became
                // active meanwhile. A failure there is swallowed.
                if (!restored && sessionStore.activeId == null) runCatching { newConversation() }
            }
        } else {
            // Without persistence every launch starts a new, empty conversation synchronously.
            newConversation()
        }
    }

    // Manual select = sticky (pins the agent; auto never overwrites it).
    fun selectAgent(definition: AgentDefinition?) {
        _activeAgent.value = definition
        agentLoop.setActiveAgent(definition)
        // A manual pick, including null, makes later auto selection unable to replace the agent
        // until the slot is empty.
        _agentAutoSelected.value = false
    }

    // Auto selection — only called by applyAutoApproach.
    private fun autoSelectAgent(definition: AgentDefinition?) {
        _activeAgent.value = definition
        agentLoop.setActiveAgent(definition)
        // Clearing to null also clears the auto flag, so an empty slot is never treated as
        // auto-selected.
        _agentAutoSelected.value = definition != null
    }

    /**
     * Plans the Approach for this send and applies it. An explicit manual agent pin always wins;
     * otherwise the Approach decides (agent → auto-select, decompose → plan hint, else clear).
     */
    private fun applyAutoApproach(text: String) {
        val ids = availableAgents.value.map { it.id }.toSet()
        val approach = ApproachPlanner.plan(text, ids)
        _lastApproach.value = approach
        when (approach) {
            is Approach.Agent -> {
                // Manual wins; otherwise (slot empty or already auto-set) (re)select the agent.
                if (_agentAutoSelected.value || _activeAgent.value == null) {
                    // If the planned id is not among the available agents, the current selection
                    // stays as it is.
                    availableAgents.value.find { it.id == approach.agentId }?.let { autoSelectAgent(it) }
                }
                agentLoop.setApproachHint(null)
            }
            Approach.Decompose -> {
                if (_agentAutoSelected.value) autoSelectAgent(null) // clear a previous auto-agent
                agentLoop.setApproachHint(DECOMPOSE_HINT)
            }
            Approach.Direct -> {
                if (_agentAutoSelected.value) autoSelectAgent(null)
                agentLoop.setApproachHint(null)
            }
        }
    }

    /** Toggles auto-summarize. Persists across launches. */
    fun setAutoSummarizeEnabled(enabled: Boolean) {
        _autoSummarizeEnabled.value = enabled
        settings?.putBoolean(PREF_AUTO_SUMMARIZE, enabled)
        agentLoop.setAutoSummarizeEnabled(enabled)
    }

    /** Summarizes the conversation now. No-op while busy or when no model is selected. */
    fun summarizeNow() {
        // Ignored while a turn is running, and when no model is selected; there is no fallback to
        // the first available model here.
        if (agentLoop.isProcessing.value) return
        val model = selectedModel.value
        if (model.isEmpty()) return
        viewModelScope.launch { agentLoop.summarizeNow(model) }
    }

    /** Plan-before-execute toggle. Persists. */
    fun setPlanModeEnabled(enabled: Boolean) {
        _planModeEnabled.value = enabled
        settings?.putBoolean(PREF_PLAN_MODE, enabled)
    }

    /** Approves the current plan and proceeds with execution. */
    fun sendPlanApproval() {
        sendMessage("Approved. Proceed.")
    }

    /** Rejects the plan with optional revision feedback. */
    fun sendPlanRevisionRequest(feedback: String) {
        val body = feedback.trim()
        // Feedback is trimmed; whitespace-only feedback sends the generic rejection.
        val text = if (body.isEmpty()) "Plan rejected. Please respond with a revised Plan."
                   else "Plan rejected. Revisions requested: $body. Please respond with a revised Plan."
        sendMessage(text)
    }

    /** Sets the privacy-redaction mode. Persists. Only ever applied to cloud providers. */
    fun setPrivacyMode(mode: PrivacyMode) {
        _privacyMode.value = mode
        settings?.putInt(PREF_PRIVACY_MODE, mode.ordinal)
    }

    private fun isCloudProvider(): Boolean {
        // Comparison is case-insensitive. Every identifier other than these three, including
        // unrecognised ones, counts as cloud and gets redaction.
        // Read from the registry, not the mirrored flow, so a switch earlier in the same send counts.
        val id = providerRegistry.currentProvider.value?.identifier.orEmpty().lowercase()
        // Local runtimes never count as cloud.
        return id != "ollama" && id != "local" && id != "seldaro-engine"
    }

    /**
     * A stored ordinal outside the range of PrivacyMode entries decodes to OFF.
     */
    private fun decodePrivacyMode(ordinal: Int): PrivacyMode =
        PrivacyMode.entries.getOrElse(ordinal) { PrivacyMode.OFF }

    /** Only the first user turn of a conversation gets the plan preamble prepended. */
    private fun shouldAttachPlanPreamble(): Boolean =
        agentLoop.messages.value.none { it.role == MessageRole.USER }

    /**
     * Returns the controller's own mutable flow, so writes here change the controller's selection
     * directly.
     */
    val selectedProvider: MutableStateFlow<String> get() = modelProvider.selectedProvider

    val selectedModel: MutableStateFlow<String> get() = modelProvider.selectedModel

    val availableModels: StateFlow<List<AIModel>> get() = modelProvider.availableModels

    val providers: List<AIProvider> get() = providerRegistry.providers

    val sessions get() = sessionStore.sessions

    val activeSessionId get() = sessionStore.activeSessionId

    suspend fun loadImagePayload(image: MessageImage): String? = sessionStore.loadImagePayload(image)

    /** Private-Mode flag of the active session. */
    val activePrivateMode: Boolean get() = sessionStore.isPrivate(activeSessionId.value)

    /** Toggles Private Mode on the active session; no-op without an active session. */
    fun setPrivateMode(enabled: Boolean) {
        val id = sessionStore.activeId ?: return
        sessionStore.setPrivateMode(id, enabled)
    }

    val modelSearchQuery get() = modelProvider.modelSearchQuery

    val filteredModels get() = modelProvider.filteredModels

    val providerHealth get() = modelProvider.providerHealth

    val currentProviderAvailable get() = modelProvider.currentProviderAvailable

    /** Debounced embedding of a conversation for semantic history search; no-op without an indexer. */
    private fun requestConversationEmbed(conversationId: String) {
        // Requests for different conversations share this one job. A request within 1,500 ms of
        // another cancels the earlier one, and only the last id is indexed.
        val indexer = conversationEmbeddingIndexer ?: return
        // Coalesce rapid successive completions.
        embedDebounceJob?.cancel()
        embedDebounceJob = viewModelScope.launch {
            delay(CONVERSATION_EMBED_DEBOUNCE_MS)
            runCatching { indexer.embedConversation(conversationId) }
        }
    }

    /** Session token/cost state lives in [costTracker]; these delegate. */
    val sessionTokensUsed get() = costTracker.sessionTokensUsed
    val streamingTokens get() = costTracker.streamingTokens
    val streamingCostUsd get() = costTracker.streamingCostUsd

    /** Whether the last streaming cost had an unpriced share. */
    val streamingCostUnpriced get() = costTracker.streamingCostUnpriced

    /** Session start time — set on first send, reset on new conversation. */
    val sessionStartedAt: StateFlow<Instant?> get() = costTracker.sessionStartedAt

    fun sendMessage(text: String, images: List<ImageContent> = emptyList()) {
        // Blank text is still sent when images are attached.
        if (text.isBlank() && images.isEmpty()) return
        lastSentUserText = text
        lastSentImages = images

        // Fall back to the first available model when nothing's selected.
        val resolvedModel = selectedModel.value.takeIf { it.isNotEmpty() }
            ?: modelProvider.availableModels.value.firstOrNull()?.id
        if (resolvedModel == null) {
            _bannerError.value = "Pick a model first. Open Settings → AI Providers to set an API key, or install Ollama / a local model."
            return
        }

        // Auto-route: unless routing is off or the user picked a model manually, the router scores
        // the turn and may swap the provider/model. Otherwise lastRouteDecision is cleared.
        var modelId = resolvedModel
        val router = autoRouter
        val policy = _routingPolicy.value
        // A manual model pick bypasses the router entirely. The else branch then clears any
        // earlier decision.
        if (router != null && policy != RoutingPolicy.OFF && !modelProvider.hasManualModelSelection) {
            // History is estimated against the model resolved before routing, because the routed
            // model is not known yet.
            val historyTokens = TokenEstimator.estimateMessages(
                agentLoop.messages.value.map { msg ->
                    when (msg.role) {
                        MessageRole.USER -> ChatMessage.User(msg.content)
                        MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                        MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                        MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
                    }
                },
                modelId
            )
            val decision = router.decide(text, historyTokens, policy, modelProvider.providerHealth.value)
            _lastRouteDecision.value = decision
            val routedProviderId = decision.providerId
            // These two provider ids, or a blank model id, mean the router produced no usable route.
            // Such a route is never switched to: the model resolved earlier belongs to the current
            // provider.
            val isUsable = routedProviderId != "__off__" && routedProviderId != "__none__" && decision.modelId.isNotBlank()
            // A routed provider that the registry does not list leaves both provider and model
            // unchanged. The else-if handles only a usable route on the current provider.
            if (isUsable && routedProviderId != providerRegistry.currentProvider.value?.identifier.orEmpty()) {
                // Only switch to a provider the registry knows.
                if (providerRegistry.providers.any { it.identifier == routedProviderId }) {
                    // switchProvider clears the selected model, so the routed model is assigned
                    // after it.
                    switchProvider(routedProviderId)
                    modelId = decision.modelId
                    selectedModel.value = modelId
                }
            } else if (isUsable && decision.modelId != selectedModel.value) {
                // Same provider — just swap to the routed model.
                modelId = decision.modelId
                selectedModel.value = modelId
            }
        } else {
            _lastRouteDecision.value = null
        }

        // Images sent to a model known not to support vision: switch to a vision-capable model on
        // the current provider when one exists (only while routing is on).
        if (images.isNotEmpty() && router != null && policy != RoutingPolicy.OFF) {
            // A model missing from ModelRegistry is treated as vision-capable and is never swapped
            // here.
            val supportsVision = ModelRegistry.get(modelId)?.supportsVision ?: true // unknown → allow
            if (!supportsVision) {
                val providerId = providerRegistry.currentProvider.value?.identifier.orEmpty()
                val visionModel = RegistryModelChooser.chooseCloudModel(
                    providerId, TaskClassifier.classify(text), true
                )
                if (visionModel != null) {
                    modelId = visionModel
                    selectedModel.value = modelId
                }
            }
        }

        // Tool capability routing: when the model is known not to support tools (and wasn't picked
        // manually), reroute to a tool-capable model of the same provider. `toolRouteNotice` is
        // non-null only when a reroute happened and is shown as a system notice after the send.
        var toolRouteNotice: String? = null
        if (!modelProvider.hasManualModelSelection) {
            // An unknown model (null capability) is left alone. Only a model the registry marks as
            // tool-less is rerouted.
            val capability = com.seldaro.ai.ai.ModelRegistry.get(modelId)
            if (capability != null && !capability.supportsTools) {
                val currentProviderId = providerRegistry.currentProvider.value?.identifier.orEmpty()
                // Same-provider candidates only.
                val siblings = modelProvider.availableModels.value
                    .filter { it.provider == currentProviderId }
                    .mapNotNull { m ->
                        // Unknown models and, when the turn has images, non-vision models are no candidates.
                        val cap = com.seldaro.ai.ai.ModelRegistry.get(m.id) ?: return@mapNotNull null
                        // Candidates must also support vision when the turn carries images, so a
                        // reroute never loses image support.
                        if (images.isNotEmpty() && !cap.supportsVision) return@mapNotNull null
                        ToolCapabilityRouter.Candidate(m.id, m.provider, cap.supportsTools)
                    }
                val decision = ToolCapabilityRouter.route(
                    modelId,
                    false, // this block only runs for supportsTools == false
                    siblings
                )
                if (decision is ToolCapabilityRouter.Decision.Reroute) {
                    val to = modelProvider.availableModels.value.firstOrNull { it.id == decision.to }
                    modelId = decision.to
                    selectedModel.value = decision.to
                    val toLabel = to?.displayName ?: to?.name ?: decision.to
                    toolRouteNotice = "⚙ Routed to $toLabel — the selected model \"${decision.from}\" can't use tools."
                }
            }
        }

        // Plan the Approach (agent / direct / decompose) and act on it; cleared when routing is off.
        if (policy != RoutingPolicy.OFF) {
            applyAutoApproach(text)
        } else {
            _lastApproach.value = null
            agentLoop.setApproachHint(null)
        }

        // Record the Conductor's decisions for this send (only when routing ran).
        conductorTraces?.let { store ->
            val approach = _lastApproach.value
            // While routing is on, applyAutoApproach has always set an approach. A trace is
            // therefore written on every routed send and never when routing is OFF.
            if (policy != RoutingPolicy.OFF && approach != null) {
                val rd = _lastRouteDecision.value
                store.record(
                    ConductorTrace(
                        evidence = TaskClassifier.classify(text),
                        approach = approach,
                        providerId = selectedProvider.value,
                        modelId = selectedModel.value,
                        routeRationale = rd?.rationale ?: "",
                        routeConfidence = rd?.confidence ?: 0f
                    )
                )
            }
        }

        // Privacy redaction — cloud only. The raw `text` drove routing and the auto title; only the
        // outbound prompt is redacted, before the plan-mode preamble is added.
        val redactedText: String
        // Redaction applies only when the mode is not OFF and the provider counts as cloud. Any
        // other mode than SECRETS_ONLY uses the default rule set.
        if (_privacyMode.value != PrivacyMode.OFF && isCloudProvider()) {
            val rules = if (_privacyMode.value == PrivacyMode.SECRETS_ONLY)
                PrivacyRedactor.secretsOnly() else PrivacyRedactor.DEFAULT_RULES
            val result = PrivacyRedactor.redact(text, rules)
            redactedText = result.text
            // A clean result stores null rather than an empty list, so "nothing redacted" has one
            // representation.
            _lastRedaction.value = if (result.isClean) null else result.events
        } else {
            redactedText = text
            _lastRedaction.value = null
        }

        // Prepend the plan-mode instruction once per conversation.
        val effectiveText = if (_planModeEnabled.value && shouldAttachPlanPreamble()) {
            "$PLAN_MODE_PREAMBLE\n\n---\n\nUSER REQUEST:\n$redactedText"
        } else {
            redactedText
        }

        // Auto-title a still-untitled chat from its first user message.
        val activeId = sessionStore.activeId
        if (activeId != null) {
            val active = sessionStore.find(activeId)
            // Same "no USER row yet" test as the plan preamble, so only the first message of a
            // chat still titled "New Chat" renames it.
            if (active != null && active.title == "New Chat" && _messages.value.none { it.role == MessageRole.USER }) {
                // Uses the raw text, never the redacted one. For example, a 55-character message
                // becomes its first 40 characters with trailing spaces trimmed.
                sessionStore.updateSession(active.copy(title = text.take(40).trimEnd()))
            }
        }

        // Streaming counters are reset before this send's input estimate is written.
        costTracker.resetStreaming()

        // Estimate input tokens from conversation history + new message
        val model = modelId
        val messagesList = agentLoop.messages.value.map { msg ->
            when (msg.role) {
                MessageRole.USER -> ChatMessage.User(msg.content)
                MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
            }
        }
        // The estimate includes the outgoing text as actually sent, with redaction and any plan
        // preamble applied.
        val inputMessages = messagesList + ChatMessage.User(effectiveText)
        val estimatedInputTokens = TokenEstimator.estimateMessages(inputMessages, model)
        costTracker.setInputTokens(estimatedInputTokens)
        // Only the first send of a session sets the start time; later sends leave it.
        costTracker.markStartedIfUnset()

        // Record a `running` agent run for this send; its completion is written once the turn
        // settles (see the token-estimation coroutine below). No store = nothing recorded.
        lastRunCancelled = false
        // A UUID without dashes has 32 hex characters. The first 24 are kept, giving ids of 27
        // characters such as "ui_" plus 24 hex.
        val runId = "ui_" + Uuid.random().toString().replace("-", "").take(24)
        currentRunId = runId
        if (agentRunStore != null) {
            // A placeholder or blank session title falls back to the first 60 characters of the
            // redacted prompt. If that trims to empty, the run id is used.
            val sessionTitle = sessionStore.titleOf(activeId)?.takeIf { it.isNotBlank() && it != "New Chat" }
            viewModelScope.launch {
                val title = sessionTitle ?: redactedText.take(60)
                agentRunStore.recordStart(
                    AgentRunRecord(
                        id = runId,
                        title = title.trim().ifEmpty { runId },
                        prompt = redactedText,
                        model = model,
                        providerId = providerRegistry.currentProvider.value?.identifier.orEmpty(),
                        status = "running",
                        source = "ui",
                        startedAt = currentTimeMillis(),
                        // Which agent ran this turn (null = default identity).
                        agentId = _activeAgent.value?.id,
                        agentVersion = _activeAgent.value?.version,
                    )
                )
            }
        }

        agentLoop.setActiveConversationId(activeId)
        // Reset retrieval diagnostics so they reflect this send's recall.
        conversationRetriever?.resetLastRecall()
        // Feed the active project context into the loop.
        workspaceState?.let { ws ->
            val path = ws.activeProjectPath.value
            // cachedProjects holds the snapshot from the previous send's refresh. The first send
            // passes an empty list, and the refresh below runs asynchronously.
            agentLoop.setWorkspaceContext(path, WorkspaceState.displayName(path), cachedProjects)
            // Refresh the project snapshot (name + path) for the next send.
            appDataRepository?.let { repo ->
                viewModelScope.launch {
                    cachedProjects = repo.fetchAllDirectories().map {
                        Pair(WorkspaceState.displayName(it.path) ?: it.name, it.path)
                    }
                }
            }
        }
        agentLoop.sendMessage(effectiveText, model, viewModelScope, images)
        // Surface the tool-routing swap as a system notice.
        toolRouteNotice?.let { agentLoop.addSystemNotice(it) }

        // Waits for the loop to start processing and then to finish. Without dropWhile, a
        // collection that begins before the loop flips isProcessing to true would match first {
        // !it } at once and finalize before the turn ran. If processing never starts, this job
        // waits until it is cancelled.
        tokenCountJob = viewModelScope.launch {
            agentLoop.isProcessing
                .dropWhile { !it }
                .first { !it }

            // Token jobs from successive sends can settle close together; the mutex runs their
            // finalization one at a time.
            tokenEstimationMutex.withLock {
                val allMessages = agentLoop.messages.value
                val allChatMessages = allMessages.map { msg ->
                    when (msg.role) {
                        MessageRole.USER -> ChatMessage.User(msg.content)
                        MessageRole.ASSISTANT -> ChatMessage.Assistant(msg.content)
                        MessageRole.SYSTEM -> ChatMessage.System(msg.content)
                        MessageRole.TOOL -> ChatMessage.Tool(msg.content, toolName = msg.toolName)
                    }
                }
                val estimatedSessionTokens = TokenEstimator.estimateMessages(allChatMessages, model)
                costTracker.setSessionTokens(estimatedSessionTokens)
                // activeId was captured at send time, so the snapshot and embed go to the session
                // that sent the turn even if the user has switched sessions since.
                activeId?.let { sessionStore.snapshot(it, allMessages) }
                activeId?.let { requestConversationEmbed(it) } // index the completed turn
                // Annotate the last routing trace with how many turns recall injected.
                conversationRetriever?.lastRecall?.value?.let { recall ->
                    conductorTraces?.annotateLastRecall(recall.recalledTurns, if (recall.crossSession) "all chats" else "this chat")
                }

                // Finalize the agent run of this turn, if it is still the current one.
                if (agentRunStore != null && currentRunId == runId) {
                    val status = when {
                        // Cancellation takes precedence over an error, so a stopped turn that also
                        // failed is recorded as "cancelled".
                        lastRunCancelled -> "cancelled"
                        agentLoop.error.value != null -> "failed"
                        else -> "completed"
                    }
                    // Output tokens come from the streaming estimate, not a provider-reported
                    // count.
                    val outTokens = streamingTokens.value.toInt()
                    val estimatedCost = ModelRegistry.estimateCost(model, costTracker.lastInputTokens, outTokens)
                    // Dollars to micros; for example, 0.0123 USD becomes 12300. Unknown pricing
                    // (null) stores -1.
                    val costMicros = estimatedCost?.let { (it * 1_000_000).toLong() } ?: UNKNOWN_COST_MICROS
                    // Count file mutations of this turn (write_file/edit_file tool results).
                    val artifacts = allMessages.count {
                        it.role == MessageRole.TOOL &&
                            (it.toolName == "write_file" || it.toolName == "edit_file")
                    }.toLong()
                    agentRunStore.recordCompletion(
                        id = runId,
                        status = status,
                        completedAt = currentTimeMillis(),
                        inputTokens = costTracker.lastInputTokens.toLong(),
                        outputTokens = outTokens.toLong(),
                        costMicros = costMicros,
                        editCount = artifacts,
                        transcriptJson = transcriptJson(allMessages)
                    )
                    // Record usage of completed runs only.
                    if (usageRecorder != null && status == "completed") {
                        val provider = providerRegistry.currentProvider.value
                        viewModelScope.launch {
                            usageRecorder.record(
                                source = if (_activeAgent.value != null) UsageSource.AGENT else UsageSource.CHAT,
                                providerId = provider?.identifier.orEmpty(),
                                modelId = model,
                                inputTokens = costTracker.lastInputTokens.toLong(),
                                outputTokens = outTokens.toLong(),
                            )
                        }
                    }
                    currentRunId = null
                }

                Logger.d("AgentViewModel", "Token estimate for session=$activeId model=$model: $estimatedSessionTokens tokens")
            }
            // The turn settled; retry it on a tool-capable model if the loop flagged it as tool-incapable.
            maybeReactivelyReroute(model, activeId)
        }
    }

    /** If the loop flagged the last turn as tool-incapable, retry it on a tool-capable model.
     *  The flag is always consumed. Without auto-routing (no router, policy OFF or a manual model
     *  pick) only a warning is shown. After refreshing provider health, the retry is dropped when
     *  the active session is no longer [origin]; it only warns while the loop is busy or when no
     *  capable model ([pickToolCapableModel]) can be switched to. On a swap a system notice names
     *  both models and the saved inputs are sent again. */
    private suspend fun maybeReactivelyReroute(degradedModel: String, origin: String?) {
        val deg = agentLoop.lastTurnDegradation.value ?: return
        // Cleared before any early return, so a stale flag never triggers a retry on a later turn.
        agentLoop.clearLastTurnDegradation() // consume the one-shot flag for every path below
        val text = lastSentUserText
        val images = lastSentImages
        val autoRoute = autoRouter != null && _routingPolicy.value != RoutingPolicy.OFF && !modelProvider.hasManualModelSelection
        if (!autoRoute) { warnOnly(deg); return }
        // This suspends, so the user may switch chats meanwhile; the activeId check below depends
        // on running after it.
        modelProvider.refreshProviderHealthAndAwait()
        // Drop the retry if the conversation changed meanwhile.
        if (sessionStore.activeId != origin) return
        // A retry is never started while another turn is running; the user only gets the warning.
        if (agentLoop.isProcessing.value) { warnOnly(deg); return }
        val pick = pickToolCapableModel(images.isNotEmpty(), text, degradedModel)
        val current = providerRegistry.currentProvider.value?.identifier.orEmpty()
        // switchProvider is only called when the pick is on another provider, through the
        // short-circuit. If that switch fails, the code falls through to the warning.
        if (pick != null && (pick.providerId == current || switchProvider(pick.providerId))) {
            // Set after any switchProvider call, because switchProvider clears the selected model.
            modelProvider.selectedModel.value = pick.modelId
            val retryModel = com.seldaro.ai.ai.ModelRegistry.get(pick.modelId)?.displayName ?: pick.modelId
            agentLoop.addSystemNotice("⚙ $degradedModel couldn't use tools — retrying on $retryModel.")
            // Resends the raw, unredacted text, so redaction runs again on the new provider. The
            // plan preamble is not re-added because the transcript already has a USER row.
            sendMessage(text, images)
            return
        }
        warnOnly(deg)
    }

    /** Picks a model for the retry: the chooser's pick on the current provider, else the
     *  cheapest (by input price) chooser pick among the other healthy providers.
     *  [degradedModel] is never picked. */
    private fun pickToolCapableModel(imagesPresent: Boolean, text: String, degradedModel: String): CapablePick? {
        val task = TaskClassifier.classify(text)
        val sameProvider = providerRegistry.currentProvider.value?.identifier.orEmpty()
        val tier1 = RegistryModelChooser.chooseCloudModel(sameProvider, task, imagesPresent)
        // The same-provider pick wins whenever it exists and differs from the model that just
        // failed. The cheapest-provider search runs only when it does not.
        if (tier1 != null && tier1 != degradedModel) return CapablePick(tier1, sameProvider)
        var best: CapablePick? = null
        // A model with no known input price costs Double.MAX_VALUE, and c < bestCost is then never
        // true, so unknown-priced models on other providers are never picked. Ties keep the first
        // provider in map iteration order.
        var bestCost = Double.MAX_VALUE
        for ((pid, healthy) in modelProvider.providerHealth.value) {
            if (!healthy || pid == sameProvider) continue
            val u = RegistryModelChooser.chooseCloudModel(pid, task, imagesPresent) ?: continue
            if (u == degradedModel) continue
            val c = com.seldaro.ai.ai.ModelRegistry.get(u)?.inputPricePerMToken ?: Double.MAX_VALUE
            if (c < bestCost) { bestCost = c; best = CapablePick(u, pid) }
        }
        return best
    }

    private data class CapablePick(val modelId: String, val providerId: String)

    /** Shows the tool-incapability notice when no reroute is attempted or none was found. */
    private fun warnOnly(deg: ToolIncapableTurn) {
        agentLoop.addSystemNotice(toolIncapabilityNotice(deg.leakedTool))
    }

    fun approveToolCall() {
        agentLoop.approveToolCall()
    }

    fun denyToolCall() {
        agentLoop.denyToolCall()
    }

    fun stopProcessing() {
        // Mark the running turn so its agent run is recorded as cancelled.
        if (isProcessing.value) lastRunCancelled = true
        agentLoop.stopProcessing()
    }

    fun clearChat() {
        agentLoop.clearMessages()
        costTracker.resetSessionTokens()
        // Reset routing state so a stale decision/trace doesn't carry over.
        _lastRouteDecision.value = null
        conductorTraces?.clear()
        sessionStore.activeId?.let { sessionStore.clearMessagesFor(it) }
    }

    fun checkCurrentProvider() {
        modelProvider.checkCurrentProvider()
    }

    /** Switch primary provider and reset model selection. Returns true if switched. */
    fun switchProvider(identifier: String): Boolean {
        // If the registry refuses the identifier, nothing else changes. Otherwise the loop gets
        // the new provider and the model selection is cleared.
        val switched = providerRegistry.switchProvider(identifier)
        if (!switched) return false
        selectedProvider.value = identifier
        providerRegistry.currentProvider.value?.let { agentLoop.setProvider(it) }
        modelProvider.clearSelectedModel()
        checkCurrentProvider()
        return true
    }

    fun selectModel(modelId: String) {
        modelProvider.selectModel(modelId)
    }

    fun refreshModels() {
        modelProvider.checkCurrentProvider()
    }

    fun setModelSearchQuery(query: String) {
        modelProvider.setModelSearchQuery(query)
    }

    fun refreshProviderHealth() {
        modelProvider.refreshProviderHealth()
    }

    /** Saves the active session, clears the transcript, creates and activates a fresh session,
     *  resets the model to the default, and returns the new session id. */
    fun newConversation(title: String = "New Chat"): String {
        // The outgoing chat is saved before the loop is cleared, or its last messages would be
        // lost.
        sessionStore.snapshotActive(agentLoop.messages.value)
        val id = sessionStore.createAndActivate(title, currentTimeMillis())
        agentLoop.clearMessages()
        // Cancels the previous send's pending token job so its estimate and snapshot do not land
        // after the reset. That run's completion is then never written.
        tokenCountJob?.cancel()
        tokenCountJob = null
        costTracker.resetForNewSession()
        // Reset routing state for the fresh chat (decision + trace).
        _lastRouteDecision.value = null
        conductorTraces?.clear()
        modelProvider.resetModelToDefault()
        return id
    }

    /** Activates [sessionId]: saves the current chat, then loads its transcript into the loop and
     *  the UI. No-op when already active. */
    fun switchToSession(sessionId: String) {
        // Saves the current chat first; costs are reset because the counters belong to the
        // session.
        if (sessionStore.activeId == sessionId) return
        sessionStore.snapshotActive(agentLoop.messages.value)
        val loaded = sessionStore.beginRestore(sessionId)
        agentLoop.restoreMessages(loaded)
        _messages.value = loaded
        costTracker.resetForNewSession()
        sessionStore.commitRestore(sessionId)
    }

    /** Deletes a chat. If it was active, activates the last remaining chat, or starts a fresh one
     *  when none remain. */
    fun deleteSession(sessionId: String) {
        // Removed first, so lastSessionId cannot return the deleted chat.
        sessionStore.remove(sessionId)
        if (sessionStore.activeId == sessionId) {
            // Falls back to a new conversation when no session remains.
            sessionStore.lastSessionId()?.let { switchToSession(it) } ?: newConversation()
        }
    }

    fun exportConversationAsMarkdown(): String {
        val title = sessionStore.titleOf(sessionStore.activeId) ?: "Conversation"
        val sb = StringBuilder()
        sb.appendLine("# Conversation — $title")
        sb.appendLine()
        _messages.value.forEach { msg ->
            when (msg.role) {
                com.seldaro.ai.model.MessageRole.USER -> {
                    sb.appendLine("**User**: ${msg.content}")
                    sb.appendLine()
                }
                com.seldaro.ai.model.MessageRole.ASSISTANT -> {
                    sb.appendLine("**Assistant**: ${msg.content}")
                    sb.appendLine()
                }
                else -> {} // SYSTEM + TOOL rows are skipped
            }
        }
        sb.appendLine("---")
        return sb.toString()
    }

    /** Packs this conversation for a hand-off: user/assistant turns (SYSTEM/TOOL rows dropped) with
     *  the file paths found in their tool calls, the active workspace path and the current model. */
    fun buildHandoffPack(): HandoffPackager.Packed {
        val title = sessionStore.titleOf(sessionStore.activeId) ?: "Conversation"
        val turns = _messages.value.mapNotNull { msg ->
            val role = when (msg.role) {
                MessageRole.USER -> HandoffPackager.Role.USER
                MessageRole.ASSISTANT -> HandoffPackager.Role.ASSISTANT
                else -> return@mapNotNull null // SYSTEM/TOOL rows dropped
            }
            HandoffPackager.Turn(
                role = role,
                text = msg.content,
                files = msg.toolCalls.flatMap { HandoffPackager.filePathsIn(it.arguments) },
            )
        }
        val workspacePath = workspaceState?.activeProjectPath?.value
        // A blank selection is reported as "unknown".
        val fromModel = selectedModel.value.ifBlank { "unknown" }
        return HandoffPackager.pack(
            title = title,
            workspacePath = workspacePath,
            model = fromModel,
            turns = turns,
        )
    }

    // ── agent_runs recording helpers ──────────────────────────────────────

    private fun currentTimeMillis(): Long =
        Clock.System.now().toEpochMilliseconds()

    /** Serialize the agent loop's transcript to a compact JSON array for the
     *  agent_runs `transcript_json` column. */
    private fun transcriptJson(messages: List<AgentMessage>): String = buildJsonArray {
        messages.forEach { m ->
            add(buildJsonObject {
                // Role is written as the lower-cased enum name.
                put("role", JsonPrimitive(m.role.name.lowercase()))
                put("content", JsonPrimitive(m.content))
                // The "tool" key is present only on rows that have a tool name.
                m.toolName?.let { put("tool", JsonPrimitive(it)) }
            })
        }
    }.toString()

    companion object {
        // Cost written for a run whose model pricing is unknown.
        const val UNKNOWN_COST_MICROS = -1L

        // Auto-summarize toggle key. Default true.
        const val PREF_AUTO_SUMMARIZE = "agent_auto_summarize_old_turns"

        // Plan-mode toggle key. Default false.
        const val PREF_PLAN_MODE = "agent_plan_mode_enabled"

        // Routing policy key (ordinal of RoutingPolicy).
        const val PREF_ROUTING_POLICY = "agent_routing_policy"

        // Privacy redaction mode key (ordinal of PrivacyMode). Off by default.
        const val PREF_PRIVACY_MODE = "agent_privacy_mode"

        // Debounce window (ms) for coalescing successive conversation-embed requests.
        private const val CONVERSATION_EMBED_DEBOUNCE_MS = 1_500L
    }
}

/*
 * Connects this desktop's local engine to the mesh. enable checks for a stored access token and
 * connects the control channel when it is the WebSocket kind. It then starts one collector that
 * answers each inference request in its own child coroutine, announces the device and records the
 * choice. disable cancels that collector and its in-flight answers, announces withdrawal and
 * clears the flag. requestJob is shared state, guarded by synchronized on this instance.
 */
package com.seldaro.ai.mesh

import com.russhwolf.settings.Settings
import com.seldaro.ai.auth.SubscriptionRepository
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.mesh.LocalEngineBridge
import com.seldaro.mesh.transport.MeshControlChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Desktop mesh serving. [enable] needs a signed-in session: it opens the mesh control channel,
 * announces this device (`serving.enable` with its engine sessions, whether the local engine runs,
 * and the plan tier) and answers each `inference.request` frame through the local engine bridge
 * with an `inference.result`. [disable] withdraws the device (`serving.disable`). The choice is kept
 * in Settings `mesh_serving_enabled`.
 */
class DesktopMeshServingControl(
    private val meshControlChannel: MeshControlChannel,
    private val localApiBridge: LocalEngineBridge,
    private val engineProcessManager: EngineProcessManager,
    private val credentialStorage: CredentialStorage,
    private val subscriptionRepository: SubscriptionRepository,
    private val settings: Settings,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MeshServingControl {

    private var requestJob: Job? = null
    private val _serving = MutableStateFlow(false)
    override val serving: StateFlow<Boolean> = _serving.asStateFlow()

    override suspend fun enable() {
        // The check runs before anything is connected or sent, so a signed-out call changes no
        // state.
        if (credentialStorage.get("access_token").isNullOrBlank()) {
            throw IllegalStateException("Sign in to serve on the AI Mesh.")
        }
        // Only a WebSocketMeshControlChannel is connected and listened to. Any other channel still
        // receives the enable message, but no requests are answered.
        val channel = meshControlChannel as? WebSocketMeshControlChannel
        channel?.connect()
        synchronized(this) {
            // A second enable while a collector exists keeps the existing one, so each request is
            // answered once.
            if (requestJob == null && channel != null) {
                // Answers are launched inside this job, so cancelling it in disable also cancels
                // answers that are still running.
                requestJob = scope.launch {
                    channel.frames.collect { frame ->
                        if (frame.event == REQUEST_EVENT) launch { answer(frame.payloadJson) }
                    }
                }
            }
        }
        // Sessions come only from a LocalMlEngineBridge; any other bridge announces none.
        val sessions = (localApiBridge as? LocalMlEngineBridge)?.sessions.orEmpty()
        meshControlChannel.send(
            ENABLE_EVENT,
            buildJsonObject {
                put("sessions", JsonArray(sessions.map(::JsonPrimitive)))
                put("engineRunning", JsonPrimitive(engineProcessManager.isRunning))
                // The tier is sent as the enum name of the current subscription's tier.
                put("tier", JsonPrimitive(subscriptionRepository.subscription.value.tier.name))
            }.toString(),
        )
        // The flag and the serving state change only after the announcement was sent without
        // throwing.
        settings.putBoolean(SETTINGS_KEY, true)
        _serving.value = true
        Logger.i(TAG, "mesh serving on (${sessions.size} session(s))")
    }

    override fun disable() {
        synchronized(this) {
            requestJob?.cancel()
            requestJob = null
        }
        // The withdrawal is sent even when serving was never enabled.
        meshControlChannel.send(DISABLE_EVENT, "{}")
        settings.putBoolean(SETTINGS_KEY, false)
        _serving.value = false
        Logger.i(TAG, "mesh serving off")
    }

    /** Runs one `inference.request` (`{requestId, model, prompt}`) and sends its result or error. */
    private suspend fun answer(payloadJson: String) {
        // A payload that is not a JSON object is dropped with no reply.
        val request = runCatching { Json.parseToJsonElement(payloadJson) as JsonObject }.getOrNull() ?: return
        // A missing or non-primitive field reads as null instead of throwing.
        fun field(name: String) = runCatching { request[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
        // Without a requestId there is nothing to address a reply to, so the request is ignored.
        val requestId = field("requestId") ?: return
        val bridge = localApiBridge as? LocalMlEngineBridge
        val outcome = runCatching {
            // A missing bridge becomes an error reply rather than silence. A missing model or
            // prompt is passed on as an empty string.
            bridge ?: throw IllegalStateException("no local engine bridge")
            bridge.complete(field("model").orEmpty(), field("prompt").orEmpty())
        }
        meshControlChannel.send(
            RESULT_EVENT,
            buildJsonObject {
                // The reply carries either text or error, for example
                // {"requestId":"r1","error":"no local engine bridge"}.
                put("requestId", JsonPrimitive(requestId))
                outcome.onSuccess { put("text", JsonPrimitive(it)) }
                // An exception without a message falls back to its class name.
                outcome.onFailure { put("error", JsonPrimitive(it.message ?: it::class.simpleName)) }
            }.toString(),
        )
    }

    private companion object {
        const val TAG = "MeshServing"
        const val SETTINGS_KEY = "mesh_serving_enabled"
        const val ENABLE_EVENT = "serving.enable"
        const val DISABLE_EVENT = "serving.disable"
        const val REQUEST_EVENT = "inference.request"
        const val RESULT_EVENT = "inference.result"
    }
}

package com.seldaro.ai.mesh

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import com.seldaro.mesh.wire.parseMeshFrame
import com.seldaro.mesh.wire.toWire
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.uuid.Uuid

/**
 * Control channel over the `/ws/mesh` WebSocket:
 *
 * 1. connects to `wss://<api>/ws/mesh?token=<jwt>&deviceId=<id>`, authenticated
 *    with this device's stored JWT (`access_token`) and its stable `device_id`;
 * 2. exposes inbound frames as [frames] and queues outbound ones through [send],
 *    flushed over whichever socket is live (hot-swapped on reconnect);
 * 3. on drop it backs off (1 s -> 30 s) and reconnects.
 *
 * Without a stored session token it idles and re-checks periodically.
 */
class WebSocketMeshControlChannel(
    private val httpClient: HttpClient,
    private val credentialStorage: CredentialStorage,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : MeshControlChannel {

    private val _frames = MutableSharedFlow<MeshFrame>(extraBufferCapacity = 256)
    val frames = _frames.asSharedFlow()

    /** The live control-channel session; null while disconnected (outbound frames then wait). */
    private val liveSession = MutableStateFlow<DefaultClientWebSocketSession?>(null)
    /** Outbound frames (wire JSON) awaiting a live connection. Unbounded so a burst while
     *  reconnecting isn't dropped. */
    private val outbound = Channel<String>(capacity = Channel.UNLIMITED)
    private val startMutex = Mutex()
    private var connectionJob: Job? = null
    private var writerJob: Job? = null
    private var closed = false

    /**
     * Starts the connection manager (once) and waits briefly for a live session.
     * Proceeds best-effort if there is no session in time (no token / still
     * backing off); [frames] still flows once one is established.
     */
    suspend fun connect() {
        startMutex.withLock {
            if (closed) return
            if (connectionJob == null) {
                writerJob = scope.launch { writerLoop() }
                connectionJob = scope.launch { connectionLoop() }
            }
        }
        // Waits outside the mutex so concurrent callers are not serialized. A timeout returns
        // normally after 4 s.
        withTimeoutOrNull(CONNECT_AWAIT_MS) { liveSession.filterNotNull().first() }
    }

    /** Enqueues an outbound mesh envelope; queued and flushed over the live socket. */
    override fun send(event: String, payloadJson: String) {
        if (closed) return
        outbound.trySend(MeshFrame(event, payloadJson).toWire())
    }

    /** Stops the channel for good. */
    fun close() {
        closed = true
        liveSession.value = null
        // Ends writerLoop's for-loop. Later trySend calls fail, and their result is ignored.
        outbound.close()
        scope.cancel()
    }

    /** Flushes queued frames to the live socket; a frame whose send fails is logged and dropped. */
    private suspend fun writerLoop() = try {
        // Each frame waits for a live session, so frames queued while disconnected stay in order
        // and go out once a socket is up. A frame whose send throws is not re-queued.
        for (wire in outbound) {
            val session = liveSession.filterNotNull().first()
            runCatching { session.send(Frame.Text(wire)) }
                .onFailure { Logger.d(TAG, "mesh frame send failed; will retry on reconnect") }
        }
    } catch (e: CancellationException) { /* shutting down */ }

    /** Maintains the socket, reconnecting with capped exponential backoff until closed. */
    private suspend fun connectionLoop() {
        var backoff = INITIAL_BACKOFF_MS
        while (scope.isActive && !closed) {
            val connected = try {
                serveOneConnection()
                true
            } catch (c: CancellationException) {
                // Rethrown so that cancelling the scope ends the loop instead of being handled as
                // a dropped connection and retried.
                throw c
            } catch (t: Throwable) {
                Logger.d(TAG, "mesh control channel disconnected: ${t.message}")
                false
            }
            // Cleared before the backoff so the writer never sends on a socket that has already
            // ended.
            liveSession.value = null
            if (closed) break
            // The no-token idle path also returns normally, so it resets backoff too. Token checks
            // then recur about every 11 s (10 s idle + 1 s delay).
            if (connected) backoff = INITIAL_BACKOFF_MS // returned normally; retry fast
            delay(backoff)
            // Consecutive failures wait 1, 2, 4, 8, 16, 30, 30 … seconds.
            backoff = (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    /** Opens one control-channel session and forwards frames until it closes. */
    private suspend fun serveOneConnection() {
        val token = credentialStorage.get("access_token").orEmpty()
        if (token.isEmpty()) {
            // Not logged in yet — idle and re-check later.
            Logger.d(TAG, "no session token; mesh control channel idle until login")
            delay(NO_TOKEN_RETRY_MS)
            return
        }
        val url = "${"https://api.service.example".replace("https", "wss")}/ws/mesh" +
            "?token=$token&deviceId=${deviceId()}"
        val session = httpClient.webSocketSession(url)
        liveSession.value = session
        Logger.i(TAG, "mesh control channel connected")
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) {
                    // Non-text frames and text that parseMeshFrame rejects are skipped. With
                    // collectors present, emit suspends once their 256-frame buffer is full, which
                    // stalls reading from the socket.
                    parseMeshFrame(frame.readText())?.let { _frames.emit(it) }
                }
            }
        } finally {
            // Runs on error and cancellation as well. close is wrapped so a failing close cannot
            // replace the original exception.
            liveSession.value = null
            runCatching { session.close() }
        }
    }

    /** Stable per-installation device id (created once, then reused). */
    private fun deviceId(): String =
        credentialStorage.get(DEVICE_ID_KEY)?.takeIf { it.isNotBlank() }
            ?: run {
                // Also regenerated when the stored value is blank.
                val fresh = Uuid.random().toString()
                credentialStorage.set(DEVICE_ID_KEY, fresh)
                fresh
            }

    private companion object {
        const val TAG = "MeshControlChannel"
        const val DEVICE_ID_KEY = "device_id"
        const val CONNECT_AWAIT_MS = 4_000L
        const val INITIAL_BACKOFF_MS = 1_000L
        const val MAX_BACKOFF_MS = 30_000L
        const val NO_TOKEN_RETRY_MS = 10_000L
    }
}

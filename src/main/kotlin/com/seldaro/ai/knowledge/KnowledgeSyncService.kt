/*
 * Funnels every sync trigger into one conflated channel drained by a single loop coroutine, so
 * bursts of triggers collapse into one pending round. Each round, under a mutex, reads the saved
 * cursor, pulls and merges server entities, pushes pending local rows, and saves the new cursor
 * and timestamps. Triggers come from setEnabled, start, requestSync and debounced curated writes
 * from KnowledgeSyncSignals.
 */
package com.seldaro.ai.knowledge

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.privacy.PrivacyRedactor
import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.KnowledgeSyncStateRow
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import com.seldaro.core.feature.knowledge.model.KnowledgeEntity
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Syncs the curated kinds of the local knowledge graph ([KnowledgeMerge.CURATED_KINDS]) with the
 * workspace's team knowledge on the server: pull what changed since the stored cursor and merge it
 * ([KnowledgeMerge.planMerge]), then push the local rows that are new or changed since their last
 * sync ([KnowledgeFilters.isPendingPush]), their summaries redacted for secrets.
 *
 * Off until the user turns it on (Settings `knowledge_sync_enabled`). Once [start]ed, a curated
 * write ([KnowledgeSyncSignals]) syncs after [debounceMs] of quiet; [requestSync] syncs at once.
 */
class KnowledgeSyncService(
    private val dataRepository: AppDataRepository,
    private val storage: CredentialStorage,
    private val client: HttpClient,
    private val settings: Settings,
    private val businessIdProvider: () -> String?,
    private val baseUrl: String = Constants.SELDARO_API_BASE,
    private val debounceMs: Long = 30_000,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Unknown keys in server responses are ignored, so extra fields do not break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * CONFLATED holds at most one pending request: many requestSync calls during a round lead to
     * one more round, not one per call.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    /**
     * Rounds never overlap, whether started by the loop or by a direct syncNow call, so each round
     * reads the cursor the previous one saved.
     */
    private val syncMutex = Mutex()
    /**
     * Set once inside the synchronized block, so the loop and the signal collector are launched at
     * most once.
     */
    private var loop: Job? = null

    fun isEnabled(): Boolean = settings.getBoolean(ENABLED_KEY, false)

    fun setEnabled(enabled: Boolean) {
        settings.putBoolean(ENABLED_KEY, enabled)
        // Turning sync on queues a round at once; turning it off only changes the flag the loop
        // reads.
        if (enabled) requestSync()
    }

    /** Asks for a sync as soon as possible; ignored while sync is off. */
    fun requestSync() {
        requests.trySend(Unit)
    }

    /** Starts the sync loop once and syncs at boot. */
    @OptIn(FlowPreview::class)
    fun start() {
        synchronized(this) {
            if (loop != null) return
            loop = scope.launch {
                for (ignored in requests) {
                    // The flag is read per request, so requests drained while sync is off are
                    // dropped, not kept for later.
                    if (!isEnabled()) continue
                    // A failed round is logged and the loop goes on reading, so one failure does
                    // not stop later syncs.
                    runCatching { syncNow() }.onFailure { Logger.w(TAG, "Team knowledge sync failed: ${it.message}") }
                }
            }
            // Only curated kinds count; with the default 30 s, writes one second apart cause a
            // single request 30 s after the last one.
            scope.launch {
                KnowledgeSyncSignals.writes
                    .filter { it in KnowledgeMerge.CURATED_KINDS }
                    .debounce(debounceMs)
                    .collect { requestSync() }
            }
        }
        // Runs on every call, outside the once-only block, so a repeated start still queues a
        // round.
        requestSync()
    }

    /**
     * One pull–merge–push round. False when there is no session or workspace to sync with, or the
     * server refused the pull.
     */
    internal suspend fun syncNow(): Boolean = syncMutex.withLock {
        // Without a non-blank token or business id the round returns false before any request; a
        // throwing businessIdProvider counts as no id.
        val token = storage.get("access_token")?.takeIf { it.isNotBlank() } ?: return false
        val businessId = runCatching { businessIdProvider() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return false
        // A workspace with no saved state starts with a null cursor, so the first pull has no
        // since parameter.
        val state = dataRepository.getKnowledgeSyncState(businessId)
            ?: KnowledgeSyncStateRow(businessId, serverCursor = null, lastPushAt = null, lastPullAt = null)

        // The cursor is URL-encoded, e.g. "a b" becomes "&since=a%20b"; with no cursor nothing is
        // appended.
        val since = state.serverCursor?.let { "&since=${it.encodeURLParameter()}" }.orEmpty()
        val pullResponse = client.get("$baseUrl/api/knowledge/entities?businessId=${businessId.encodeURLParameter()}$since") {
            bearerAuth(token)
            header("X-App-ID", APP_ID)
        }
        // Any status but 200 ends the round before merging or pushing and leaves the saved state
        // as it was, so the next round pulls from the same cursor.
        if (pullResponse.status.value != 200) {
            Logger.i(TAG, "Team knowledge pull returned HTTP ${pullResponse.status.value}")
            return false
        }
        // Through the PullEnvelope and PullPayload defaults, a body without a payload decodes to
        // no entities and no cursor.
        val pulled = json.decodeFromString(PullEnvelope.serializer(), pullResponse.bodyAsText()).payload
        // One time value stamps every row this round inserts, overwrites or marks synced, and
        // becomes lastPullAt.
        val pullAt = System.currentTimeMillis()
        var changed = 0
        for (entity in pulled.entities) {
            val action = KnowledgeMerge.planMerge(dataRepository.findEntity(entity.kind, entity.name), entity, pullAt)
            // changed only feeds the log line at the end.
            if (KnowledgeMerge.isRemoteChange(action)) changed++
            when (action) {
                is KnowledgeMerge.MergeAction.Insert -> dataRepository.insertTeamEntity(
                    action.kind, action.name, action.summary, action.payload,
                    action.createdAtMs, action.updatedAtMs, action.remoteId, pullAt,
                )
                is KnowledgeMerge.MergeAction.Overwrite -> dataRepository.updateTeamEntity(
                    action.localId, action.summary, action.payload, action.updatedAtMs, action.origin, action.remoteId, pullAt,
                )
                is KnowledgeMerge.MergeAction.MarkSynced -> dataRepository.markEntitySynced(action.localId, action.remoteId, pullAt)
                is KnowledgeMerge.MergeAction.Delete -> dataRepository.deleteTeamEntity(action.localId)
                KnowledgeMerge.MergeAction.Skip -> Unit
            }
        }

        // The push list is built after the merge, so it sees the rows the pull just wrote.
        val pending = KnowledgeFilters.apply(dataRepository.listSyncableEntities()).filter(KnowledgeFilters::isPendingPush)
        // lastPushAt only moves when a push gets a 200.
        var pushAt = state.lastPushAt
        if (pending.isNotEmpty()) {
            // A row never synced has no remoteId and goes out with an empty id; only summaries are
            // redacted, payloads are sent as they are.
            val outgoing = pending.map { e ->
                KnowledgeEntity(
                    id = e.remoteId.orEmpty(),
                    kind = e.kind,
                    name = e.name,
                    summary = e.summary?.let { PrivacyRedactor.redact(it, PrivacyRedactor.secretsOnly()).text },
                    payload = e.payload,
                    createdAt = Instant.fromEpochMilliseconds(e.createdAt).toString(),
                    updatedAt = Instant.fromEpochMilliseconds(e.updatedAt).toString(),
                )
            }
            val pushResponse = client.post("$baseUrl/api/knowledge/entities") {
                bearerAuth(token)
                header("X-App-ID", APP_ID)
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(PushBody.serializer(), PushBody(businessId, outgoing)))
            }
            if (pushResponse.status.value == 200) {
                pushAt = System.currentTimeMillis()
                val stored = json.decodeFromString(PushEnvelope.serializer(), pushResponse.bodyAsText()).payload
                for (e in pending) {
                    // Server rows are matched to local rows by kind and name; a pending row with
                    // no match is not marked synced.
                    val remote = stored.firstOrNull { it.kind == e.kind && it.name == e.name } ?: continue
                    // A blank id from the server falls back to the row's known remoteId.
                    dataRepository.markEntitySynced(e.id, remote.id.ifBlank { e.remoteId }, pushAt)
                }
            } else {
                Logger.i(TAG, "Team knowledge push returned HTTP ${pushResponse.status.value}")
            }
        }
        // The cursor only moves when the server sends nextCursor; the state is saved even when the
        // push was refused.
        dataRepository.setKnowledgeSyncState(
            state.copy(serverCursor = pulled.nextCursor ?: state.serverCursor, lastPullAt = pullAt, lastPushAt = pushAt),
        )
        Logger.i(TAG, "Team knowledge synced: $changed pulled change(s), ${pending.size} pushed")
        true
    }

    @Serializable
    internal data class PullPayload(val entities: List<KnowledgeEntity> = emptyList(), val nextCursor: String? = null)

    @Serializable
    internal data class PullEnvelope(val payload: PullPayload = PullPayload())

    @Serializable
    internal data class PushBody(val businessId: String, val entities: List<KnowledgeEntity>)

    @Serializable
    internal data class PushEnvelope(val payload: List<KnowledgeEntity> = emptyList())

    private companion object {
        const val TAG = "KnowledgeSyncService"
        const val APP_ID = "YOUR_APP_ID"
        const val ENABLED_KEY = "knowledge_sync_enabled"
    }
}

/*
 * Keeps every chat's state in memory and mirrors each change to the database later. Mutators
 * update the session list, the active id or the transcripts at once, then hand a write to persist,
 * which launches it on the scope under one mutex. beginRestore and commitRestore bracket a switch
 * of active chat, and shouldForwardLive reads the flag set between them.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.ConversationImageStore
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.model.MessageImage
import com.seldaro.ai.model.MessageRole
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The agent view's chats: their list, the active one, each one's transcript in memory, and their
 * persistence in the app database (conversations, messages and images) when a repository is given.
 * Writes run on [scope] one at a time, in the order they were asked for.
 */
class ConversationSessionStore(
    private val repository: AppDataRepository?,
    private val scope: CoroutineScope,
    private val images: ConversationImageStore? = null,
) {
    /**
     * False when no repository was given; every change then stays in memory and nothing is saved
     * or loaded.
     */
    val persistenceEnabled: Boolean = repository != null

    private val _sessions = MutableStateFlow<List<ConversationSession>>(emptyList())
    val sessions: StateFlow<List<ConversationSession>> = _sessions.asStateFlow()

    private val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId.asStateFlow()
    val activeId: String? get() = _activeSessionId.value

    private val _streamingPreview = MutableStateFlow("")
    /** The text of the turn being streamed, for a live preview of the active chat. */
    val streamingPreview: StateFlow<String> = _streamingPreview.asStateFlow()

    /**
     * Transcripts by chat id, kept by hydrate, snapshot and the other mutators; beginRestore
     * returns an empty list for an id with none.
     */
    private val transcripts = mutableMapOf<String, List<AgentMessage>>()
    /**
     * Each persist body holds this lock for its whole run, so two database writes never
     * interleave.
     */
    private val writes = Mutex()
    // Set between beginRestore and commitRestore: the loop then holds a transcript that is not yet the active one's.
    @Volatile private var restoring = false

    /** Loads the saved chats and their transcripts. */
    suspend fun hydrate() {
        val repo = repository ?: return
        val records = repo.listConversations()
        for (r in records) {
            // Images are grouped by message id; a message with none gets an empty list.
            val imagesByMessage = images?.loadForConversation(r.id).orEmpty()
            // A stored role name that matches no MessageRole becomes SYSTEM instead of failing the
            // load.
            transcripts[r.id] = repo.listConversationMessages(r.id).map { m ->
                AgentMessage(
                    id = m.id,
                    role = runCatching { MessageRole.valueOf(m.role) }.getOrDefault(MessageRole.SYSTEM),
                    content = m.content,
                    toolName = m.toolName,
                    images = imagesByMessage[m.id].orEmpty(),
                    timestamp = Instant.fromEpochMilliseconds(m.createdAt),
                )
            }
        }
        // Sessions are published only after every transcript is in memory, so any listed chat can
        // be restored at once.
        _sessions.value = records.map {
            ConversationSession(it.id, it.title, it.createdAt, it.updatedAt, it.messageCount.toInt(), it.privateMode)
        }
    }

    /** The most recently updated chat, or null when there is none. */
    fun lastSessionId(): String? = _sessions.value.maxByOrNull { it.updatedAt }?.id

    fun find(id: String): ConversationSession? = _sessions.value.firstOrNull { it.id == id }

    fun titleOf(id: String?): String? = id?.let { find(it)?.title }

    fun isPrivate(id: String?): Boolean = id?.let { find(it)?.privateMode } ?: false

    /** Live checkpoints are kept only while a chat is active and no restore is under way. */
    fun shouldForwardLive(): Boolean = !restoring && activeId != null

    fun publishStreamingPreview(text: String) {
        _streamingPreview.value = text
    }

    /** Starts switching to [id]: returns its transcript; live checkpoints pause until [commitRestore]. */
    fun beginRestore(id: String): List<AgentMessage> {
        // Stays true until commitRestore; if that is never called, live checkpoints stay paused.
        restoring = true
        return transcripts[id].orEmpty()
    }

    fun commitRestore(id: String) {
        // The active id changes before the flag clears, so when shouldForwardLive turns true again
        // it already points at the new chat.
        _activeSessionId.value = id
        restoring = false
    }

    /** Creates a chat titled [title] at [now], makes it active and returns its id. */
    fun createAndActivate(title: String, now: Long): String {
        val id = Uuid.random().toString()
        transcripts[id] = emptyList()
        _sessions.value = _sessions.value + ConversationSession(id, title, now, now)
        _activeSessionId.value = id
        // The chat exists in memory at once, while its row is written later with a message count
        // of 0.
        persist { it.upsertConversation(id, title, now, now, 0, "", "") }
        return id
    }

    fun updateSession(session: ConversationSession) {
        _sessions.value = _sessions.value.map { if (it.id == session.id) session else it }
        // Only the title and a fresh update time reach the database; other changed fields of
        // session live in memory only.
        persist { it.updateConversationTitle(session.id, session.title, now()) }
    }

    fun setPrivateMode(id: String, enabled: Boolean) {
        _sessions.value = _sessions.value.map { if (it.id == id) it.copy(privateMode = enabled) else it }
        persist { it.setConversationPrivateMode(id, enabled, now()) }
    }

    /** Saves the active chat's transcript; no-op without an active chat. */
    fun snapshotActive(messages: List<AgentMessage>) {
        activeId?.let { snapshot(it, messages) }
    }

    /** Keeps [messages] as the transcript of [id] and stores the messages not stored yet. */
    fun snapshot(id: String, messages: List<AgentMessage>) {
        // An id not in the session list is ignored, including one already dropped by remove.
        if (find(id) == null) return
        transcripts[id] = messages
        val at = now()
        _sessions.value = _sessions.value.map { if (it.id == id) it.copy(messageCount = messages.size, updatedAt = at) else it }
        persist { repo ->
            val stored = repo.persistedMessageIds(id)
            // Stored messages are skipped and new ones take the next sequence numbers: with stored
            // max seq 3 and five messages, three of them stored, the two new ones get seq 4 and 5.
            // A stored message missing from messages is never deleted here.
            var seq = repo.maxSeqForConversation(id)
            for (m in messages) {
                if (m.id in stored) continue
                repo.insertConversationMessage(m.id, id, ++seq, m.id, m.role.name, m.content, m.toolName, null,
                    m.timestamp.toEpochMilliseconds())
                if (m.images.isNotEmpty()) images?.persist(id, m.id, m.images)
            }
            // The saved count is the full list size, stamped with the same time as the in-memory
            // updatedAt.
            repo.updateConversationCount(id, messages.size.toLong(), at)
        }
    }

    fun clearMessagesFor(id: String) {
        transcripts[id] = emptyList()
        _sessions.value = _sessions.value.map { if (it.id == id) it.copy(messageCount = 0) else it }
        // Images go first, then the messages, and the count returns to 0; the chat itself stays.
        persist { repo ->
            images?.deleteForConversation(id)
            repo.clearConversationMessages(id)
            repo.updateConversationCount(id, 0, now())
        }
    }

    /** Deletes the chat [id]; the caller picks another active chat. */
    fun remove(id: String) {
        // The active id is left as it is, even when it equals id.
        transcripts.remove(id)
        _sessions.value = _sessions.value.filterNot { it.id == id }
        persist { repo ->
            images?.deleteForConversation(id)
            repo.deleteConversation(id)
        }
    }

    /** The payload of a stored image (inline, or read back from its sidecar file). */
    suspend fun loadImagePayload(image: MessageImage): String? = images?.loadPayload(image) ?: image.base64

    private fun persist(write: suspend (AppDataRepository) -> Unit) {
        val repo = repository ?: return
        scope.launch {
            writes.withLock {
                // A failing write is logged and dropped; the in-memory change it mirrors is not
                // rolled back.
                runCatching { write(repo) }.onFailure { Logger.w(TAG, "saving a conversation failed: ${it.message}") }
            }
        }
    }

    private fun now(): Long = Clock.System.now().toEpochMilliseconds()

    private companion object {
        const val TAG = "ConversationSessionStore"
    }
}

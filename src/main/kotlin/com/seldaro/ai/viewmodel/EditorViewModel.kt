package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.model.EditorTab
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditorViewModel(
    private val repository: AppDataRepository,
    private val fileSystem: FileSystem
) : ViewModel() {

    private val _openTabs = MutableStateFlow<List<EditorTab>>(emptyList())
    val openTabs: StateFlow<List<EditorTab>> = _openTabs.asStateFlow()

    private val _activeTab = MutableStateFlow<EditorTab?>(null)
    val activeTab: StateFlow<EditorTab?> = _activeTab.asStateFlow()

    private val _fileContent = MutableStateFlow("")
    val fileContent: StateFlow<String> = _fileContent.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    // External-change reload signaling: the path of the file whose content was
    // replaced from outside the editor, plus a counter that is bumped on every
    // such replacement so observers see a change even when the path repeats.
    private val _externalReloadTick = MutableStateFlow(0L)
    val externalReloadTick: StateFlow<Long> = _externalReloadTick.asStateFlow()
    private val _externalReloadPath = MutableStateFlow<String?>(null)
    val externalReloadPath: StateFlow<String?> = _externalReloadPath.asStateFlow()

    /** Pending scroll-to-line directive. Set by [openFileAtLine] and
     *  cleared by [consumePendingScroll]. Null when no scroll is queued. */
    private val _pendingScrollLine = MutableStateFlow<Int?>(null)
    val pendingScrollLine: StateFlow<Int?> = _pendingScrollLine.asStateFlow()

    /**
     * Open a file from disk into the editor. If the file is already open, switches to that tab.
     * Language is auto-determined from file extension.
     */
    fun openFile(path: String) {
        viewModelScope.launch {
            openFileSuspend(path)
        }
    }

    /**
     * Open a file and, when [line] is positive, queue a scroll to that line.
     * The line is clamped to the file's actual length.
     *
     * `line == null` is treated identically to [openFile].
     */
    fun openFileAtLine(path: String, line: Int?) {
        viewModelScope.launch {
            // Open the file (suspends until _activeTab has the new tab).
            val opened = openFileSuspend(path)
            if (opened && line != null && line > 0) {
                // Look up the tab's content so we can clamp the requested
                // line to the file's actual length. If the tab isn't there
                // there's nothing to scroll over.
                val tab = _openTabs.value.firstOrNull { it.fullPath == path }
                // A tab missing by now leaves nothing to scroll over, so no directive is queued.
                val totalLines = tab?.content?.let { countLines(it) } ?: return@launch
                _pendingScrollLine.value = line.coerceIn(1, totalLines)
            }
        }
    }

    /** Clears the queued scroll directive once it has been handled. */
    fun consumePendingScroll() {
        _pendingScrollLine.value = null
    }

    private suspend fun openFileSuspend(path: String): Boolean {
        try {
            _error.value = null

            // Check if already open
            val existing = _openTabs.value.find { it.fullPath == path }
            // An already open tab keeps its in-memory content, including unsaved edits, and disk
            // is not re-read.
            if (existing != null) {
                _activeTab.value = existing
                _fileContent.value = existing.content
                return true
            }

            val content = fileSystem.readFile(path)
            if (content == null) {
                // A null read is reported as an error. Returning false stops openFileAtLine from
                // queuing a scroll.
                _error.value = "Could not read file: $path"
                return false
            }

            // For "src/Main.KT" this gives "Main.KT" and extension "kt". A name with no dot yields
            // an empty extension.
            val fileName = path.substringAfterLast('/')
            val extension = fileName.substringAfterLast('.', "").lowercase()
            val language = Constants.languageForExtension(extension)

            // The id is the path, so at most one tab exists per path.
            val tab = EditorTab(
                id = path,
                title = fileName,
                fullPath = path,
                content = content,
                isDirty = false,
                language = language
            )

            // Builds a new list rather than mutating the published one, so collectors get a fresh
            // value.
            val tabs = _openTabs.value.toMutableList()
            tabs.add(tab)
            _openTabs.value = tabs
            _activeTab.value = tab
            _fileContent.value = content
            return true
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            _error.value = "Failed to open file: ${t.message}"
            return false
        }
    }

    /**
     * Close a tab.
     * If the tab was active, switches to the next tab or clears active tab.
     */
    fun closeTab(path: String) {
        val tabs = _openTabs.value.toMutableList()
        val index = tabs.indexOfFirst { it.fullPath == path }
        if (index == -1) return

        tabs.removeAt(index)
        _openTabs.value = tabs

        // Closing an inactive tab leaves the active tab and the shown content unchanged.
        if (_activeTab.value?.fullPath == path) {
            val newActive = when {
                tabs.isEmpty() -> null
                // After removal, the same index now holds the tab that followed the closed one.
                // Closing the last of A, B, C (index 2) leaves size 2, so the fallback picks B.
                index < tabs.size -> tabs[index]
                else -> tabs.lastOrNull()
            }
            _activeTab.value = newActive
            _fileContent.value = newActive?.content ?: ""
        }
    }

    /**
     * Select an open tab by path
     */
    fun selectTab(path: String) {
        val tab = _openTabs.value.find { it.fullPath == path } ?: return
        _activeTab.value = tab
        _fileContent.value = tab.content
    }

    // Debounce jobs for keystroke-driven content updates, keyed by file path.
    private val pendingContentJobs = mutableMapOf<String, Job>()

    // Latest keystroke content still waiting in the debounce window, keyed by file path.
    private val pendingContent = mutableMapOf<String, String>()

    /**
     * Update the active tab's content (called on every keystroke from Monaco editor).
     * Marks the tab as dirty.
     */
    fun updateContent(newContent: String) {
        val currentTab = _activeTab.value ?: return
        // The debounce job is keyed by the path active at the time of the keystroke, not at the
        // time it fires.
        val path = currentTab.fullPath

        // Cancel any pending emission for this path and schedule a new one
        // after the debounce window.
        pendingContentJobs.remove(path)?.cancel()
        pendingContent[path] = newContent
        pendingContentJobs[path] = viewModelScope.launch {
            delay(CONTENT_DEBOUNCE_MS)
            pendingContent.remove(path)
            // Re-read the tab in case it changed/closed during the wait.
            val latestTab = _openTabs.value.find { it.fullPath == path } ?: return@launch
            // Skips only when the text matches and the tab is already dirty. A clean tab receiving
            // identical text is still marked dirty.
            if (latestTab.content == newContent && latestTab.isDirty) return@launch
            val updatedTab = latestTab.copy(content = newContent, isDirty = true)
            _openTabs.value = _openTabs.value.map {
                if (it.fullPath == path) updatedTab else it
            }
            // The user may have switched tabs during the debounce window. In that case only the
            // tab list is updated, and the editor's visible content is left alone.
            if (_activeTab.value?.fullPath == path) {
                _activeTab.value = updatedTab
                _fileContent.value = newContent
            }
        }
    }

    /**
     * Save the given file content at the given path to disk via FileSystem.
     * On success the matching open tab is marked clean.
     */
    suspend fun saveFile(path: String, content: String) {
        // A keystroke still in its debounce window would mark the saved tab dirty again.
        pendingContentJobs.remove(path)?.cancel()
        pendingContent.remove(path)
        // Reset in finally, so the flag clears on success, failure or cancellation alike.
        _isSaving.value = true
        try {
            fileSystem.writeFile(path, content)
            val saved = _openTabs.value.find { it.fullPath == path }
            if (saved != null) {
                // The tab takes the content that was written, so its text matches what is now on
                // disk.
                val cleaned = saved.copy(content = content, isDirty = false)
                _openTabs.value = _openTabs.value.map {
                    if (it.fullPath == path) cleaned else it
                }
                if (_activeTab.value?.fullPath == path) {
                    _activeTab.value = cleaned
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            _error.value = "Failed to save file: ${t.message}"
            Logger.e("EditorViewModel", "saveFile($path) failed: ${t.message}", t)
        } finally {
            _isSaving.value = false
        }
    }

    /**
     * Save the currently active file to disk if it has unsaved changes.
     * Clears the dirty flag on success.
     */
    fun saveFile() {
        val tab = _activeTab.value ?: return
        // Keystrokes still waiting in the debounce window are saved in place of the tab's
        // stored content.
        val pending = pendingContent[tab.fullPath]
        if (!tab.isDirty && pending == null) return

        viewModelScope.launch {
            saveFile(tab.fullPath, pending ?: tab.content)
        }
    }

    /**
     * Replace the content of an open tab with externally-modified content.
     * The tab is marked clean, any pending debounced update for it is
     * cancelled, and [externalReloadPath] / [externalReloadTick] are updated.
     * No-op if the file isn't open.
     */
    fun applyExternalContent(path: String, newContent: String) {
        val existing = _openTabs.value.find { it.fullPath == path } ?: return
        // Cancel any pending debounce so a stale emission can't overwrite
        // the just-applied content.
        pendingContentJobs.remove(path)?.cancel()
        pendingContent.remove(path)
        val refreshed = existing.copy(content = newContent, isDirty = false)
        _openTabs.value = _openTabs.value.map {
            if (it.fullPath == path) refreshed else it
        }
        if (_activeTab.value?.fullPath == path) {
            _activeTab.value = refreshed
            _fileContent.value = newContent
        }
        _externalReloadPath.value = path
        _externalReloadTick.value = _externalReloadTick.value + 1L
    }

    /**
     * Re-read [path] from disk and feed it into [applyExternalContent].
     * No-op if the file isn't currently open. The read runs in
     * viewModelScope so the caller isn't blocked.
     */
    fun reloadFromDisk(path: String) {
        // The file may close while the read is in flight. applyExternalContent then does nothing.
        if (_openTabs.value.none { it.fullPath == path }) return
        viewModelScope.launch {
            val newContent = try {
                fileSystem.readFile(path)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                _error.value = "Failed to reload $path: ${t.message}"
                null
            } ?: return@launch
            applyExternalContent(path, newContent)
        }
    }

    fun clearError() {
        _error.value = null
    }

    companion object {
        private const val TAG = "EditorViewModel"

        /** Debounce window for keystroke-driven tab-content emission. */
        const val CONTENT_DEBOUNCE_MS: Long = 300L

        /** Line count of [text]: number of `\n` characters plus one. */
        internal fun countLines(text: String): Int {
            // Starts at one, so "" counts 1 line and "a\nb\n" counts 3.
            var count = 1
            for (c in text) if (c == '\n') count++
            return count
        }
    }
}

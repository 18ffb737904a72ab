/*
 * Holds the UI state for indexed directories and drives three kinds of indexing through one
 * FileIndexer: whole-directory indexing on request, a debounced auto-reindex of paths reported by
 * FileWatcher, and a one-time catch-up pass launched at construction for files changed since the
 * last run. All three take the same indexingMutex with tryLock, so a pass that finds another one
 * running skips or requeues its work instead of waiting. Each pass streams into the same progress
 * StateFlows and then reloads directories, counts and per-language symbol counts from
 * AppDataRepository. Reindex requests report their outcome on reindexResults, while other failures
 * surface on error or only in the log.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.common.Constants
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.indexer.detectChangedPaths
import com.seldaro.ai.indexer.IndexStalenessRegistry
import com.seldaro.ai.indexer.LearnFromPr
import com.seldaro.ai.indexer.LearnFromPrScheduler
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.workspace.WorkspaceState
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The optional dependencies turn features off when null: without learnFromPr PR learning never
 * starts, without settings toggles are not persisted, and without workspaceState project scoping
 * does nothing.
 */
class AppViewModel(
    private val repository: AppDataRepository,
    private val fileIndexer: FileIndexer,
    private val fileSystem: FileSystem,
    private val fileWatcher: FileWatcher,
    private val learnFromPr: LearnFromPr? = null,
    private val settings: Settings? = null,
    private val workspaceState: WorkspaceState? = null,
    private val stalenessRegistry: IndexStalenessRegistry = IndexStalenessRegistry.shared,
) : ViewModel() {

    companion object {
        private const val TAG = "AppViewModel"

        /**
         * Thirty minutes, measured from the start of a flush's debounce delay, so the waiting time
         * counts against it as well as the indexing work.
         */
        const val MAX_INDEX_TIME_MS = 1_800_000L

        /**
         * Key in settings, read once to seed learnFromPrEnabled and written by
         * setLearnFromPrEnabled.
         */
        const val PREF_LEARN_FROM_PR_ENABLED = "learn_from_pr_enabled"

        /**
         * Key in settings, read once to seed autoReindexEnabled and written by
         * setAutoReindexEnabled.
         */
        const val PREF_AUTO_REINDEX_ENABLED = "auto_reindex_enabled"
    }

    /** All indexed directories. */
    private val _directories = MutableStateFlow<List<IndexedDirectory>>(emptyList())
    /**
     * Replaced only by refreshDirectories, which reloads the full list from the repository; the
     * auto-reindex directory collector also derives the watcher roots from this flow.
     */
    val directories: StateFlow<List<IndexedDirectory>> = _directories.asStateFlow()

    /**
     * Without a WorkspaceState this is a fixed flow that stays null, so activeDirectory is then
     * always null.
     */
    val activeProjectPath: StateFlow<String?> =
        workspaceState?.activeProjectPath ?: MutableStateFlow<String?>(null).asStateFlow()

    /**
     * Null when no project path is set or no directory's path equals it exactly; the match is
     * plain string equality, so "/a/b/" does not match "/a/b". Eager sharing keeps the value
     * current even with no collectors.
     */
    val activeDirectory: StateFlow<IndexedDirectory?> =
        combine(_directories, activeProjectPath) { dirs, path ->
            path?.let { activePath -> dirs.firstOrNull { it.path == activePath } }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val activeDirectoryId: StateFlow<Long?> =
        activeDirectory.map { it?.id }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _addProjectRequested = MutableStateFlow(false)

    /**
     * One-shot flag: set by requestAddProject and cleared by consumeAddProjectRequest once the UI
     * has acted on it.
     */
    val addProjectRequested: StateFlow<Boolean> = _addProjectRequested.asStateFlow()

    private val _totalFileCount = MutableStateFlow(0L)

    val totalFileCount: StateFlow<Long> = _totalFileCount.asStateFlow()

    private val _totalSymbolCount = MutableStateFlow(0L)

    val totalSymbolCount: StateFlow<Long> = _totalSymbolCount.asStateFlow()

    private val _totalChunkCount = MutableStateFlow(0L)

    val totalChunkCount: StateFlow<Long> = _totalChunkCount.asStateFlow()

    private val _isIndexing = MutableStateFlow(false)

    val isIndexing: StateFlow<Boolean> = _isIndexing.asStateFlow()

    private val _indexingStartedAtMs = MutableStateFlow(0L)

    /**
     * Epoch milliseconds at which the current indexing run began, or 0 while idle.
     */
    val indexingStartedAtMs: StateFlow<Long> = _indexingStartedAtMs.asStateFlow()

    private fun setIndexing(active: Boolean) {
        if (active) {
            // The start time is recorded only on a false-to-true transition, so a second
            // setIndexing(true) during a run keeps the first timestamp; setIndexing(false) resets
            // it to 0.
            if (!_isIndexing.value) _indexingStartedAtMs.value = currentTimeMillis()
        } else {
            _indexingStartedAtMs.value = 0L
        }
        _isIndexing.value = active
    }

    private val _indexProgress = MutableStateFlow(0f)
    val indexProgress: StateFlow<Float> = _indexProgress.asStateFlow()

    private val _indexStatus = MutableStateFlow("")
    val indexStatus: StateFlow<String> = _indexStatus.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // ── Live indexing progress ─────────────────────────────────────────

    private val _indexingCurrentFile = MutableStateFlow<String?>(null)
    val indexingCurrentFile: StateFlow<String?> = _indexingCurrentFile.asStateFlow()

    private val _indexingFilesProcessed = MutableStateFlow(0)
    val indexingFilesProcessed: StateFlow<Int> = _indexingFilesProcessed.asStateFlow()

    private val _indexingFilesTotal = MutableStateFlow(0)
    val indexingFilesTotal: StateFlow<Int> = _indexingFilesTotal.asStateFlow()

    /**
     * Fraction of files processed, for example 30 of 120 gives 0.25; with a total of 0 it reports
     * 0 instead of dividing by zero.
     */
    val indexingProgressPercent: StateFlow<Float> =
        combine(_indexingFilesProcessed, _indexingFilesTotal) { processed, total ->
            if (total > 0) processed.toFloat() / total.toFloat() else 0f
        }.stateIn(viewModelScope, SharingStarted.Eagerly, 0f)

    private val _indexingFilesPerSecond = MutableStateFlow(0f)
    /**
     * Written only by indexDirectoryInternal; auto-reindex and catch-up passes leave it unchanged.
     */
    val indexingFilesPerSecond: StateFlow<Float> = _indexingFilesPerSecond.asStateFlow()

    private val _lastIndexedAt = MutableStateFlow<Long?>(null)
    val lastIndexedAt: StateFlow<Long?> = _lastIndexedAt.asStateFlow()

    private val _symbolsByLanguage = MutableStateFlow<Map<String, Int>>(emptyMap())
    val symbolsByLanguage: StateFlow<Map<String, Int>> = _symbolsByLanguage.asStateFlow()

    /**
     * Defaults to enabled wherever file watching is supported, unless a saved
     * preference says otherwise.
     * */
    private val _autoReindexEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_AUTO_REINDEX_ENABLED, fileWatcher.isSupported())
            ?: fileWatcher.isSupported()
    )
    /**
     * Seeded from the saved preference, falling back to whether the watcher is supported when
     * there is no saved value or no settings at all.
     */
    val autoReindexEnabled: StateFlow<Boolean> = _autoReindexEnabled.asStateFlow()

    private val _autoReindexLastRunAt = MutableStateFlow<Long?>(null)
    val autoReindexLastRunAt: StateFlow<Long?> = _autoReindexLastRunAt.asStateFlow()

    private val _autoReindexPending = MutableStateFlow(0)
    /**
     * Number of distinct paths currently waiting in pendingPaths; duplicates from repeated watcher
     * events count once because the queue is a set.
     */
    val autoReindexPending: StateFlow<Int> = _autoReindexPending.asStateFlow()

    /** True while the startup catch-up reconcile pass reindexes files that
     * changed while the app was closed. */
    private val _startupCatchUpRunning = MutableStateFlow(false)
    val startupCatchUpRunning: StateFlow<Boolean> = _startupCatchUpRunning.asStateFlow()

    private val _startupCatchUpFilesTotal = MutableStateFlow(0)
    val startupCatchUpFilesTotal: StateFlow<Int> = _startupCatchUpFilesTotal.asStateFlow()

    private val _startupCatchUpFilesProcessed = MutableStateFlow(0)
    val startupCatchUpFilesProcessed: StateFlow<Int> = _startupCatchUpFilesProcessed.asStateFlow()

    /**
     * Outcomes of explicit reindex requests — see [ReindexResult]. Buffered
     * (capacity 8) so emitters rarely have to wait for collectors.
     */
    private val _reindexResults = MutableSharedFlow<ReindexResult>(
        replay = 0,
        extraBufferCapacity = 8,
    )
    /**
     * With replay 0, a result emitted while nothing collects is dropped, and a collector that
     * subscribes later never sees earlier results.
     */
    val reindexResults: SharedFlow<ReindexResult> = _reindexResults.asSharedFlow()

    // Internal tracking + auto-reindex state.
    private var indexJob: Job? = null
    /**
     * The single pending debounce flush; each relevant watcher batch cancels it and launches a
     * replacement.
     */
    private var autoReindexJob: Job? = null
    /**
     * Set once and never reset, so the two collectors in startAutoReindex are launched at most
     * once per instance; toggling off and on reuses them.
     */
    private var autoReindexStarted = false
    /**
     * Roots most recently passed to fileWatcher.start, compared against new directory lists so an
     * unchanged set does not restart the watcher.
     */
    private var currentRoots: Set<String> = emptySet()
    /**
     * Shared by manual indexing, auto-reindex and the startup catch-up; it is acquired only with
     * tryLock, so no path ever waits on it.
     */
    private val indexingMutex = Mutex()
    /**
     * Paths queued for the next auto-reindex flush; every read and write happens under
     * pendingMutex.
     */
    private val pendingPaths = mutableSetOf<String>()
    private val pendingMutex = Mutex()
    /**
     * Quiet period of 30 seconds after the last relevant watcher batch before a flush starts.
     */
    private val debounceMs = 30_000L
    private val maxIndexTimeMs = MAX_INDEX_TIME_MS

    private val _learnFromPrEnabled = MutableStateFlow(
        settings?.getBoolean(PREF_LEARN_FROM_PR_ENABLED, false) ?: false
    )
    val learnFromPrEnabled: StateFlow<Boolean> = _learnFromPrEnabled.asStateFlow()
    /**
     * Created on first enable and kept afterwards, so later enables restart the same scheduler.
     */
    private var learnFromPrScheduler: LearnFromPrScheduler? = null

    init {
        // refreshStats and startupCatchUpReconcile each launch a coroutine, so construction
        // returns before any repository work has finished.
        refreshStats()
        // With a watcher, reconcile in the background only the files that
        // changed while the app was closed.
        if (fileWatcher.isSupported()) {
            startupCatchUpReconcile()
        } else {
            // No watcher means no catch-up reconcile, so mark the index fresh
            // outright rather than leaving the staleness registry pending.
            stalenessRegistry.markFresh(currentTimeMillis())
        }
        // Only start the debounced auto-reindex observer when watching is actually
        // supported.
        if (fileWatcher.isSupported() && _autoReindexEnabled.value) {
            startAutoReindex()
        }
        if (_learnFromPrEnabled.value) {
            startLearnFromPr()
        }
    }

    /**
     * Scopes the workspace to a single project by [path] — delegates to
     * [WorkspaceState.openProject].
     */
    fun scopeToProject(path: String) {
        // Has no effect when the ViewModel was built without a WorkspaceState.
        workspaceState?.openProject(path)
    }

    // One-shot add-project request flag, consumed once handled.
    fun requestAddProject() {
        _addProjectRequested.value = true
    }
    fun consumeAddProjectRequest() {
        _addProjectRequested.value = false
    }

    /** Clears the workspace scope so it covers ALL indexed projects. */
    fun scopeToAllProjects() {
        workspaceState?.clear()
    }

    fun setLearnFromPrEnabled(enabled: Boolean) {
        _learnFromPrEnabled.value = enabled
        settings?.putBoolean(PREF_LEARN_FROM_PR_ENABLED, enabled)
        // The preference is written before the scheduler starts or stops, so the saved value
        // follows the request even when no learnFromPr service exists.
        if (enabled) startLearnFromPr() else stopLearnFromPr()
    }

    private fun startLearnFromPr() {
        // Without a learnFromPr service PR learning stays off, although the flag and preference
        // still read enabled.
        val service = learnFromPr ?: return
        val scheduler = learnFromPrScheduler ?: LearnFromPrScheduler(service).also {
            learnFromPrScheduler = it
        }
        // start is called on every enable, while stopLearnFromPr leaves the instance in place for
        // the next enable.
        scheduler.start(viewModelScope)
    }

    private fun stopLearnFromPr() {
        learnFromPrScheduler?.stop()
    }

    // --- Auto-reindex ---

    fun setAutoReindexEnabled(enabled: Boolean) {
        _autoReindexEnabled.value = enabled
        settings?.putBoolean(PREF_AUTO_REINDEX_ENABLED, enabled)
        if (enabled) {
            if (fileWatcher.isSupported()) {
                // Read before startAutoReindex, which sets the flag; only a second enable needs
                // the manual watcher restart below.
                val wasRunning = autoReindexStarted
                startAutoReindex()
                if (wasRunning) {
                    // The collectors outlive an off/on toggle, so restart the
                    // watcher on the current directory roots.
                    val watchPaths = _directories.value.map { it.path }.toSet()
                    // With no directories the watcher stays stopped and currentRoots stays empty;
                    // the directory collector starts it when a directory later appears.
                    if (watchPaths.isNotEmpty()) {
                        runCatching { fileWatcher.stop() }
                        runCatching { fileWatcher.start(watchPaths) }
                        currentRoots = watchPaths
                    }
                }
            }
        } else {
            // Cancelling the job drops any flush still in its debounce delay; the collectors keep
            // running, but the directory collector ignores changes while disabled.
            autoReindexJob?.cancel()
            autoReindexJob = null
            runCatching { fileWatcher.stop() }
            currentRoots = emptySet()
            _autoReindexPending.value = 0
        }
    }

    private fun startAutoReindex() {
        if (autoReindexStarted) return
        autoReindexStarted = true

        // Queue watcher changes and (re)start the debounced flush.
        viewModelScope.launch {
            // Only paths under some indexed directory, as judged by Constants.isPathUnder, are
            // queued. Each queued batch restarts the debounce: batches at 0 s and 20 s lead to a
            // single flush at about 50 s.
            fileWatcher.changes.collect { changed ->
                val relevant = changed.filter { path ->
                    _directories.value.any { Constants.isPathUnder(path, it.path) }
                }
                if (relevant.isNotEmpty()) {
                    pendingMutex.withLock {
                        pendingPaths.addAll(relevant)
                        _autoReindexPending.value = pendingPaths.size
                    }
                    autoReindexJob?.cancel()
                    autoReindexJob = viewModelScope.launch {
                        debounceAndFlush()
                    }
                }
            }
        }
        // Keep watching whichever directories exist as they are added or removed.
        viewModelScope.launch {
            // A StateFlow hands the current list to a new collector, so the first collection
            // starts watching existing directories whenever they differ from currentRoots.
            directories.collect { dirs ->
                if (!_autoReindexEnabled.value) return@collect
                val roots = dirs.map { it.path }.toSet()
                if (roots == currentRoots) return@collect
                currentRoots = roots
                // Stop first, then start only when there is something to watch.
                runCatching { fileWatcher.stop() }
                if (roots.isNotEmpty()) {
                    runCatching { fileWatcher.start(roots) }
                }
            }
        }
    }

    /**
     * Drains the queued paths after the debounce and reindexes them one directory at a time. Busy
     * directories are requeued for a later flush, and paths drained by a cancelled run are put
     * back.
     */
    private suspend fun debounceAndFlush() {
        // The whole flush runs under one bounded deadline so a stalled reindex
        // cannot keep isIndexing set indefinitely.
        var drained: Set<String> = emptySet()
        try {
            // A timeout raises TimeoutCancellationException, which the first catch below must
            // handle ahead of the general CancellationException clause because it is a subclass of
            // it.
            withTimeout(maxIndexTimeMs) {
                delay(debounceMs)
                // If a manual index is running, wait one more window so the two don't collide.
                if (isIndexing.value) {
                    // The second wait happens only once; if indexing is still running afterwards,
                    // the per-directory tryLock below requeues the work.
                    delay(debounceMs)
                }

                // Drain the pending set atomically so concurrent watcher events accumulate
                // for the next window rather than racing these in-flight reindexes.
                val pendingToDrain: Set<String>
                pendingMutex.withLock {
                    pendingToDrain = pendingPaths.toSet()
                    pendingPaths.clear()
                    _autoReindexPending.value = 0
                }
                drained = pendingToDrain
                if (pendingToDrain.isEmpty()) return@withTimeout

                val dirs = repository.fetchAllDirectories()
                // Bucket changed paths by the indexed directory that owns them.
                val byDir = dirs.associateWith { dir ->
                    pendingToDrain.filter { Constants.isPathUnder(it, dir.path) }
                }.filterValues { it.isNotEmpty() }

                var deferred = false
                for ((dir, paths) in byDir) {
                    // Indexing is busy: requeue this directory's paths for a later window.
                    if (!indexingMutex.tryLock()) {
                        pendingMutex.withLock {
                            pendingPaths.addAll(paths)
                            _autoReindexPending.value = pendingPaths.size
                        }
                        deferred = true
                        continue
                    }
                    try {
                        setIndexing(true)
                        // Re-embedding is forced only for more than five changed paths: six paths
                        // give true, five give false.
                        fileIndexer.reindexFiles(
                            directory = dir,
                            changedPaths = paths,
                            forceReembed = paths.size > 5,
                            progress = { progress ->
                                // Stream progress into the shared indexing fields.
                                _indexProgress.value = progress.fraction.toFloat()
                                _indexStatus.value = progress.currentFile
                                _indexingCurrentFile.value = progress.currentFile
                                _indexingFilesProcessed.value = progress.processedFiles
                                _indexingFilesTotal.value = progress.totalFiles
                            },
                        )
                        _lastIndexedAt.value = Clock.System.now().toEpochMilliseconds()
                        // Shares the timestamp just stored in lastIndexedAt, so both flows show
                        // the same instant.
                        _autoReindexLastRunAt.value = _lastIndexedAt.value
                    } catch (e: CancellationException) {
                        // Never swallow cancellation.
                        throw e
                    } catch (e: Throwable) {
                        Logger.w(TAG, "Auto-reindex failed for ${dir.path}: ${e.message}", e)
                    } finally {
                        setIndexing(false)
                        indexingMutex.unlock()
                    }
                }
                // Every drained path has now been either processed or requeued, so a later
                // cancellation has nothing to restore.
                drained = emptySet()
                // Re-arm the debounce so requeued paths are picked up once indexing is idle.
                if (deferred) {
                    // The replacement job becomes the current autoReindexJob, so a new watcher
                    // batch cancels it and restarts the debounce as usual.
                    autoReindexJob = viewModelScope.launch { debounceAndFlush() }
                }
                // Stats are refreshed once after all directories, not after each one.
                refreshDirectories()
                refreshCounts()
                refreshSymbolsByLanguage()
            }
        } catch (e: TimeoutCancellationException) {
            // Timed out mid-flush: release whatever we hold and clear any
            // visible progress so the UI doesn't look stuck.
            setIndexing(false)
            // Clears the streamed status so the UI does not keep showing the last file after the
            // abort.
            _indexStatus.value = ""
            _indexingCurrentFile.value = null
            if (indexingMutex.isLocked) {
                runCatching { indexingMutex.unlock() }
            }
            Logger.w(
                TAG,
                "Auto-reindex exceeded ${maxIndexTimeMs}ms; aborted.",
                e,
            )
        } catch (e: CancellationException) {
            // Put drained but unfinished paths back so the next flush picks them up.
            withContext(NonCancellable) {
                // NonCancellable is needed because withLock suspends, and a suspension in an
                // already-cancelled coroutine would throw before the paths were requeued.
                pendingMutex.withLock {
                    pendingPaths.addAll(drained)
                    _autoReindexPending.value = pendingPaths.size
                }
            }
            throw e
        }
    }

    override fun onCleared() {
        // viewModelScope is cancelled when the ViewModel is cleared, which ends the collectors and
        // any pending flush; the watcher is stopped separately, with failures ignored.
        super.onCleared()
        // Stop watching once the ViewModel goes away.
        runCatching { fileWatcher.stop() }
    }

    // --- Startup catch-up ---

    /**
     * Diff-only reconcile on launch: for each indexed directory, asks
     * [FileIndexer.detectChangedPaths] which paths changed while the app was
     * closed and reindexes only those, without the blocking indexing flow.
     *
     * The [IndexStalenessRegistry] is marked reconciling first, then fresh
     * after a successful pass or failed when the pass breaks down.
     */
    private fun startupCatchUpReconcile() {
        viewModelScope.launch {
            // The registry shows reconciling until the pass ends; it becomes fresh on success or
            // when there is nothing to do, and failed on an unexpected exception.
            stalenessRegistry.markReconciling()
            try {
                reconcileStartupCatchUp()
            } catch (e: CancellationException) {
                // Reset catch-up visuals before rethrowing.
                resetStartupCatchUpState()
                // On cancellation only the catch-up visuals are reset; the registry is not moved
                // to fresh or failed.
                throw e
            } catch (e: Throwable) {
                Logger.w(TAG, "Startup catch-up reconcile failed: ${e.message}", e)
                stalenessRegistry.markFailed()
                resetStartupCatchUpState()
            }
        }
    }

    private suspend fun reconcileStartupCatchUp() {
        // Uses a direct repository read instead of the directories flow, whose first load from
        // refreshStats may not have finished yet.
        val dirs = repository.fetchAllDirectories()
        if (dirs.isEmpty()) {
            // Nothing indexed yet — trivially fresh, nothing to reconcile.
            stalenessRegistry.markFresh(currentTimeMillis())
            resetStartupCatchUpState()
            return
        }

        // LinkedHashMap keeps the repository's order, so directories are reindexed in the order
        // they were fetched.
        val plan = LinkedHashMap<IndexedDirectory, Set<String>>()
        for (dir in dirs) {
            val changed = try {
                fileIndexer.detectChangedPaths(dir)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(TAG, "Startup catch-up diff failed for ${dir.path}: ${e.message}", e)
                // A directory whose diff fails is left out of the plan, so its files count in
                // neither the total nor the processed number.
                continue
            }
            if (changed.isNotEmpty()) plan[dir] = changed
        }
        if (plan.isEmpty()) {
            stalenessRegistry.markFresh(currentTimeMillis())
            resetStartupCatchUpState()
            return
        }

        _startupCatchUpRunning.value = true
        // Total across all planned directories, for example 3 changed files in one and 4 in
        // another give 7.
        _startupCatchUpFilesTotal.value = plan.values.sumOf { it.size }
        _startupCatchUpFilesProcessed.value = 0

        for ((dir, paths) in plan) {
            // A directory is skipped in this pass if another indexing run holds the mutex, and its
            // files are not added to the processed count.
            if (!indexingMutex.tryLock()) continue
            try {
                setIndexing(true)
                fileIndexer.reindexFiles(
                    directory = dir,
                    changedPaths = paths,
                    forceReembed = true,
                    progress = { progress ->
                        // Stream per-file progress into the shared indexing fields.
                        _indexProgress.value = progress.fraction.toFloat()
                        _indexStatus.value = progress.currentFile
                        _indexingCurrentFile.value = progress.currentFile
                        _indexingFilesProcessed.value = progress.processedFiles
                        _indexingFilesTotal.value = progress.totalFiles
                    },
                )
                _lastIndexedAt.value = currentTimeMillis()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Logger.w(TAG, "Startup catch-up reindex failed for ${dir.path}: ${e.message}", e)
            } finally {
                setIndexing(false)
                indexingMutex.unlock()
            }
            // Added per directory after the finally block, so a directory whose reindex failed
            // still counts its files as processed.
            _startupCatchUpFilesProcessed.value += paths.size
        }
        refreshDirectories()
        refreshCounts()
        refreshSymbolsByLanguage()
        // Reached even when some directories were skipped or failed; only an exception escaping
        // this method leads to markFailed.
        stalenessRegistry.markFresh(currentTimeMillis())
        resetStartupCatchUpState()
    }

    /** Clears the catch-up indicator together with the streamed status line. */
    private fun resetStartupCatchUpState() {
        _startupCatchUpRunning.value = false
        _indexStatus.value = ""
        _indexingCurrentFile.value = null
    }

    /**
     * Epoch milliseconds from the system clock, used for every timestamp in this class.
     */
    private fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()

    // --- Directory management ---

    /** Adds and indexes a directory. */
    fun addDirectory(path: String) {
        viewModelScope.launch {
            try {
                _error.value = null

                // Check for duplicates
                val existing = repository.fetchDirectoryByPath(path)
                // The duplicate check compares the exact path string, so a path that differs only
                // by a trailing slash is treated as a new directory.
                if (existing != null) {
                    _error.value = "Directory already indexed: ${existing.name}"
                    return@launch
                }

                // The name is the last path segment after trailing slashes are trimmed:
                // "/home/u/proj/" gives "proj".
                val name = path.trimEnd('/').substringAfterLast('/')
                val dirId = repository.insertDirectory(path, name)
                refreshDirectories()

                // If the new row cannot be read back, the coroutine ends without indexing and
                // without setting an error.
                val dir = repository.fetchDirectoryById(dirId) ?: return@launch
                // The ReindexResult is discarded here, so adding a directory emits nothing on
                // reindexResults.
                indexDirectoryInternal(dir)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to add directory: ${e.message}"
            }
        }
    }

    /** Removes a directory and all its indexed data. */
    fun removeDirectory(id: Long) {
        viewModelScope.launch {
            try {
                _error.value = null
                // Remove the directory's indexed files first, then the directory itself.
                repository.deleteFilesForDirectory(id)
                repository.deleteDirectory(id)
                refreshDirectories()
                refreshCounts()
            } catch (e: Exception) {
                _error.value = "Failed to remove directory: ${e.message}"
            }
        }
    }

    /** Re-indexes a specific directory. */
    fun reindexDirectory(id: Long) {
        // Every call emits exactly one ReindexResult, including Skipped when another indexing run
        // holds the mutex.
        viewModelScope.launch {
            val result = try {
                _error.value = null
                val dir = repository.fetchDirectoryById(id)
            if (dir != null) {
                indexDirectoryInternal(dir)
            } else {
                ReindexResult.Failed("Directory not found (id=$id)")
            }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to reindex directory: ${e.message}"
                ReindexResult.Failed(e.message ?: "Unknown error")
            }
            // emit suspends only when a slow collector has filled the buffer of 8; with no
            // collector, the result is dropped.
            _reindexResults.emit(result)
        }
    }

    /**
     * Re-indexes all directories, emitting one [ReindexResult] per directory.
     * A failure in one directory does not abort the rest of the loop.
     */
    fun reindexAllDirectories() {
        viewModelScope.launch {
            // Works from a snapshot of the current list, so directories added during the loop are
            // not included in this run.
            val dirs = _directories.value
            for (dir in dirs) {
                val result = try {
                    // Directories run one after another in this coroutine, but an auto-reindex or
                    // catch-up pass that holds the mutex makes a directory return Skipped.
                    indexDirectoryInternal(dir)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ReindexResult.Failed(e.message ?: "Unknown error")
                }
                _reindexResults.emit(result)
            }
        }
    }

    /**
     * Re-indexes the directory at [directoryPath] (absolute path) and emits one
     * [ReindexResult] for it.
     */
    fun reindexDirectory(directoryPath: String) {
        viewModelScope.launch {
            val result = try {
                _error.value = null
                // The lookup uses the exact path string, as in addDirectory.
                val dir = repository.fetchDirectoryByPath(directoryPath)
            if (dir != null) {
                indexDirectoryInternal(dir)
            } else {
                _error.value = "Directory not found in index: $directoryPath"
                ReindexResult.Failed("Directory not found in index: $directoryPath")
            }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to reindex directory: ${e.message}"
                ReindexResult.Failed(e.message ?: "Unknown error")
            }
            _reindexResults.emit(result)
        }
    }
    // --- Stats ---

    /** Refreshes all stats from the database. */
    fun refreshStats() {
        viewModelScope.launch {
            try {
                // Reloads directories and totals but not symbolsByLanguage, which only indexing
                // passes refresh.
                refreshDirectories()
                refreshCounts()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Best-effort UI stats refresh — prior values stay on screen.
                Logger.w(
                    TAG,
                    "Stats refresh failed; keeping the previous values: " +
                        "${e::class.simpleName}: ${e.message}",
                    e,
                )
            }
        }
    }

    /** Clears all indexed data. */
    fun clearIndex() {
        viewModelScope.launch {
            try {
                _error.value = null
                repository.clearAll()
                // Resets the live progress fields so the UI does not show stale numbers;
                // indexProgress and indexStatus keep their values.
                _indexingCurrentFile.value = null
                _indexingFilesProcessed.value = 0
                _indexingFilesTotal.value = 0
                _indexingFilesPerSecond.value = 0f
                _lastIndexedAt.value = null
                _symbolsByLanguage.value = emptyMap()
                refreshDirectories()
                refreshCounts()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                _error.value = "Failed to clear index: ${e.message}"
            }
        }
    }

    /** Clears error state. */
    fun clearError() {
        _error.value = null
    }

    // --- Internal ---

    private suspend fun refreshDirectories() {
        // Also feeds activeDirectory and, when auto-reindex is enabled, the watcher-root
        // collector.
        _directories.value = repository.fetchAllDirectories()
    }

    private suspend fun refreshCounts() {
        _totalFileCount.value = repository.totalFileCount()
        _totalSymbolCount.value = repository.totalSymbolCount()
        _totalChunkCount.value = repository.totalChunkCount()
    }

    private suspend fun refreshSymbolsByLanguage() {
        // The repository's counts are converted to Int for the UI map.
        _symbolsByLanguage.value = repository.symbolCountsByLanguage().mapValues { it.value.toInt() }
    }

    /**
     * Returns Skipped when another pass holds the mutex, Failed when indexing throws (also setting
     * error), or Started once indexing has finished.
     */
    private suspend fun indexDirectoryInternal(directory: IndexedDirectory): ReindexResult {
        // Fails fast instead of queueing, so overlapping requests never run in sequence.
        if (!indexingMutex.tryLock()) {
            return ReindexResult.Skipped("Indexing already in progress")
        }

        try {
            setIndexing(true)
            // Clears the previous run's progress before the first callback arrives, so the UI does
            // not briefly show old numbers.
            _indexProgress.value = 0f
            _indexStatus.value = "Starting..."
            _indexingCurrentFile.value = null
            _indexingFilesProcessed.value = 0
            _indexingFilesTotal.value = 0
            _indexingFilesPerSecond.value = 0f

            val startTimeMs = currentTimeMillis()

            try {
                fileIndexer.indexDirectory(directory) { progress ->
                    _indexProgress.value = progress.fraction.toFloat()
                    _indexStatus.value = progress.currentFile
                    _indexingCurrentFile.value = progress.currentFile
                    _indexingFilesProcessed.value = progress.processedFiles
                    _indexingFilesTotal.value = progress.totalFiles
                    val elapsedMs = currentTimeMillis() - startTimeMs
                    val elapsedSec = elapsedMs / 1000f
                    // The guard avoids dividing by zero elapsed time; for example, 50 files after
                    // 2,500 ms gives 20 files per second.
                    if (elapsedSec > 0f && progress.processedFiles > 0) {
                        _indexingFilesPerSecond.value =
                            progress.processedFiles / elapsedSec
                    }
                }

                _lastIndexedAt.value = currentTimeMillis()
            } catch (e: CancellationException) {
                // Resets the UI state before the cancellation propagates.
                finishIndexing()
                throw e
            } catch (e: Throwable) {
                // Sets the user-visible error as well as returning Failed, unlike the auto and
                // catch-up passes, which only log.
                _error.value = "Indexing failed: ${e.message}"
                Logger.e(TAG, "indexDirectory failed for ${directory.path}: ${e.message}", e)
                finishIndexing()
                return ReindexResult.Failed(e.message ?: "Unknown error")
            }

            finishIndexing()
        } finally {
            // The unlock comes after finishIndexing, so its repository refreshes still run while
            // this pass holds the mutex.
            indexingMutex.unlock()
        }
        // Reached only after fileIndexer.indexDirectory has returned, so Started is reported once
        // the work is complete.
        return ReindexResult.Started
    }

    private suspend fun finishIndexing() {
        setIndexing(false)
        // Progress is set to 1 after both success and failure, since both paths go through here.
        _indexProgress.value = 1f
        _indexStatus.value = ""
        _indexingCurrentFile.value = null
        _indexingFilesPerSecond.value = 0f
        refreshDirectories()
        refreshCounts()
        refreshSymbolsByLanguage()
    }
}

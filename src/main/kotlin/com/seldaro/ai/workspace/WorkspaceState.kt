package com.seldaro.ai.workspace

import com.russhwolf.settings.Settings
import com.seldaro.ai.platform.normalizePath
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-wide focused workspace path. Persisted in [settings] so it survives restarts.
 */
class WorkspaceState(private val settings: Settings) {

    /**
     * A blank stored value is read as no open project.
     */
    private val _activeProjectPath = MutableStateFlow(
        settings.getStringOrNull(KEY)?.takeIf { it.isNotBlank() }
    )
    val activeProjectPath: StateFlow<String?> = _activeProjectPath.asStateFlow()

    fun openProject(path: String) {
        val clean = path.trim()
        // Blank input is ignored and the current project is kept.
        if (clean.isBlank()) return
        _activeProjectPath.value = clean
        settings.putString(KEY, clean)
    }

    fun clear() {
        _activeProjectPath.value = null
        settings.remove(KEY)
    }

    /**
     * A UI->file-tree signal: "open this path in the tree". The consumer clears it via
     * [consumeRevealRequest]. Not persisted; not part of activeProjectPath.
     */
    private val _revealFileRequest = MutableStateFlow<String?>(null)
    val revealFileRequest: StateFlow<String?> = _revealFileRequest.asStateFlow()

    fun requestRevealFile(path: String) {
        val clean = path.trim()
        if (clean.isBlank()) return
        // StateFlow drops a value equal to the current one, so a repeated path only emits again
        // after consumeRevealRequest clears it.
        _revealFileRequest.value = clean
    }

    /** Called by the consumer once it has handled the requested path. */
    fun consumeRevealRequest() {
        _revealFileRequest.value = null
    }

    companion object {
        private const val KEY = "workspace_active_project_path"

        /** Slash-normalized, trailing-slash-free, case-sensitive key for comparing paths. */
        private fun comparable(raw: String?): String {
            val p = raw?.trim().orEmpty()
            // An empty result means "no path", and ownerRoot never matches on it.
            if (p.isEmpty()) return ""
            return normalizePath(p).trimEnd('/')
        }

        /**
         * Short display label for the active workspace path -- the last path segment of the
         * normalized, trailing-slash-trimmed path, or null when there is none.
         */
        fun displayName(path: String?): String? =
            comparable(path).substringAfterLast('/').takeIf { it.isNotBlank() }

        /**
         * The single root that "owns" [activePath] among [candidates], by most-specific-path
         * prefix matching, or null when nothing matches (no active path, or the active path
         * falls outside every candidate).
         */
        fun <T> ownerRoot(
            activePath: String?,
            candidates: List<T>,
            pathOf: (T) -> String,
        ): T? {
            val active = comparable(activePath)
            if (active.isEmpty()) return null
            // The longest matching root wins, so "/w/app/lib" beats "/w/app". Among equal lengths,
            // the first candidate is kept.
            return candidates
                .filter { item ->
                    val root = comparable(pathOf(item))
                    // The "/" suffix stops root "/w/app" from owning "/w/apple". A root equal to
                    // the active path matches itself.
                    root.isNotEmpty() && (active == root || active.startsWith("$root/"))
                }
                .maxByOrNull { comparable(pathOf(it)).length }
        }
    }
}

package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.seldaro.ai.model.IndexedDirectory
import com.seldaro.ai.viewmodel.AppViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Keeps a screen scoped to the active project directory from [AppViewModel].
 *
 * When the active project is one of [directories], scopes [onScope] to its
 * id. Otherwise (none selected, or a stale selection) it scopes to null,
 * meaning no directory filter, rather than switching the active project.
 *
 * [fallbackToFirst] (default false) instead scopes to the id of the first
 * entry of [directories] when the active project is absent or stale.
 *
 * [onScope] fires in a [LaunchedEffect] keyed on [directories] and
 * [activeDirectory]; nothing is reported while [directories] is empty.
 */
@Composable
fun ActiveProjectScope(
    directories: List<IndexedDirectory>,
    fallbackToFirst: Boolean = false,
    onScope: (Long?) -> Unit,
) {
    val appVm = koinViewModel<AppViewModel>()
    val activeDirectory by appVm.activeDirectory.collectAsState()

    LaunchedEffect(directories, activeDirectory) {
        // Besides reporting nothing, this guards first() below, which throws on an empty list.
        if (directories.isEmpty()) return@LaunchedEffect
        // Copied to a local because a delegated property cannot be smart-cast, so the null check
        // below would not narrow it.
        val active = activeDirectory
        val scopedId = when {
            // Matched by id, not object equality, so a reloaded entry with the same id still
            // counts.
            active != null && directories.any { it.id == active.id } -> active.id
            fallbackToFirst -> directories.first().id
            else -> null
        }
        onScope(scopedId)
    }
}

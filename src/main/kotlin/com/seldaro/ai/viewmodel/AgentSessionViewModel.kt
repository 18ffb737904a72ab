/*
 * Exposes the store's pending edits to the UI. Apply and undo run on the view model's scope
 * against the file system, and a failed Result becomes a message on error. Reject calls the store
 * directly, on the caller's thread.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.PendingEdit
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.platform.FileSystem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs the agent workspace session: the agent's proposed edits from [pendingEdits], applied to
 * or rejected on disk through [fileSystem].
 */
class AgentSessionViewModel(
    private val pendingEdits: PendingEditsStore,
    private val fileSystem: FileSystem,
    private val settings: Settings,
    private val inlineEditService: InlineEditService,
) : ViewModel() {

    val edits: StateFlow<List<PendingEdit>> = pendingEdits.edits

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun applyEdit(id: String) {
        viewModelScope.launch {
            // Only failure is reported; error keeps the last message, since nothing here resets
            // it.
            pendingEdits.apply(id, fileSystem).onFailure { _error.value = "Could not apply the edit: ${it.message}" }
        }
    }

    /**
     * Returns whatever the store's revert returns, with no file-system access from here.
     */
    fun rejectEdit(id: String) = pendingEdits.revert(id)

    fun undoLast() {
        viewModelScope.launch {
            pendingEdits.undoLast(fileSystem).onFailure { _error.value = "Could not undo: ${it.message}" }
        }
    }
}

package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.PendingEditsStore
import com.seldaro.ai.ai.InlineEditService
import com.seldaro.ai.platform.FileSystem

/** A screen's agent session: the staged edits, the files they touch, settings and inline edits. */
class AgentSessionViewModel(
    val pendingEditsStore: PendingEditsStore,
    val fileSystem: FileSystem,
    val settings: Settings,
    val inlineEditService: InlineEditService,
) : ViewModel()

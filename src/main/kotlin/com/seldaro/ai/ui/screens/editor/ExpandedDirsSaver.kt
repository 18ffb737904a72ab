package com.seldaro.ai.ui.screens.editor

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/** Saves the editor tree's expanded directories as a list of their ids. */
val expandedDirsSaver: Saver<Set<String>, Any> = listSaver(save = { it.toList() }, restore = { it.toSet() })

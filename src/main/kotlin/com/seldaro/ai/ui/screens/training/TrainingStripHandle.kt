package com.seldaro.ai.ui.screens.training

import com.seldaro.ai.viewmodel.TrainingStripState

/** The strip state plus the bus-backed open gesture a host wires up itself. */
class TrainingStripHandle(
    val state: TrainingStripState?,
    val open: (jobId: String?) -> Unit,
)

package com.seldaro.ai.viewmodel

import com.seldaro.ai.engine.registry.LocalModelRecord

/**
 * Model records for a [TrainingHost] in the wizard: it contributes no models.
 */
internal suspend fun emptyModelRecords(host: TrainingHost) = emptyList<LocalModelRecord>()

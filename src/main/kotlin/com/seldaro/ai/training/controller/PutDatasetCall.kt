package com.seldaro.ai.training.controller

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.remote.RemoteTrainingController
import kotlinx.coroutines.flow.Flow

// Forwards a streamed dataset upload to the remote controller.
internal suspend fun RemoteTrainingController.putDatasetCall(
    name: String, bytes: Flow<ByteArray>, declaredSha256: String?, declaredLength: Long): DatasetInfo =
    putDataset(name, bytes, declaredSha256, declaredLength)

/*
 * Forwards a dataset composition request to the remote controller as it is and returns the
 * DatasetInfo it produces.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.ComposeDatasetRequest
import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.remote.RemoteTrainingController

internal suspend fun composeDatasetRemote(it: RemoteTrainingController, request: ComposeDatasetRequest): DatasetInfo =
    it.composeDataset(request)

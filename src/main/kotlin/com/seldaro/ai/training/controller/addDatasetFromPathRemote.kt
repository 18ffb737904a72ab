/*
 * Passes a host path and format hint unchanged to the remote controller and returns the
 * DatasetInfo it gives back.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.remote.RemoteTrainingController

internal suspend fun addDatasetFromPathRemote(it: RemoteTrainingController, hostPath: String, formatHint: String): DatasetInfo =
    it.addDatasetFromPath(hostPath, formatHint)

package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainingTarget

/**
 * Turns a [TrainingTarget] into a controller client.
 */
public fun interface RemoteTrainingClients {
    /**
     * A single abstract method, so a lambda can supply the client for each target.
     */
    public fun forTarget(target: TrainingTarget): RemoteTrainingController
}

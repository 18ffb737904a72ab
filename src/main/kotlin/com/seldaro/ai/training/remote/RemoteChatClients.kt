package com.seldaro.ai.training.remote

import com.seldaro.ai.training.TrainingTarget

/** Provides the right [RemoteChatClient] for a target. */
fun interface RemoteChatClients {
    /**
     * A fun interface, so a lambda can implement it.
     */
    fun forTarget(target: TrainingTarget): RemoteChatClient
}

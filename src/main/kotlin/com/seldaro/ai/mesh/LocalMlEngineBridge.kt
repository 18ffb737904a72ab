package com.seldaro.ai.mesh

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.mesh.LocalEngineBridge
import kotlinx.coroutines.flow.fold

/**
 * Runs mesh workloads on the local ML provider [localMl]; [sessions] names the engine sessions this
 * device offers to the mesh.
 */
class LocalMlEngineBridge(
    private val localMl: LocalMLProvider,
    val sessions: List<String>,
) : LocalEngineBridge {
    /** The full reply of [model] to [prompt]. */
    suspend fun complete(model: String, prompt: String): String =
        localMl.chat(model, listOf(ChatMessage.User(prompt))).fold(StringBuilder()) { acc, chunk -> acc.append(chunk.text) }.toString()
}

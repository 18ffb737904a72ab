package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.training.remote.RemoteChatRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch

/**
 * Send a conversation to a remote target and relay its answer as chat chunks.
 *
 * - A streamed answer ends with a terminal chunk carrying the full text and
 *   the finish reason (`stop` when the target gave none).
 * - A model id that does not parse, an unknown target, a client that cannot
 *   be built, or a stream that fails becomes an error chunk with readable text.
 */
internal suspend fun FlowCollector<ChatChunk>.emitRemoteChat(
    owner: SeldaroLocalLlmProvider,
    modelName: String,
    path: SeldaroLocalLlmProvider.RemotePath,
    messages: List<ChatMessage>,
    tools: List<ToolDefinition>,
    maxTokens: Int?,
) {
    // A null ref ends the flow with a single error chunk and no terminal chunk.
    val ref = RemoteModelRef.parse(modelName)
    if (ref == null) {
        emit(
            owner.errorChunk(
                classifiedText(
                    summary = "'$modelName' is not a remote model id",
                    code = "model_not_found",
                    explanation =
                        "Remote models are named @<target>/<model id>.",
                    suggestion = null,
                ),
            ),
        )
        return
    }
    val target = path.targets[ref.target]
    if (target == null) {
        // An empty target list joins to a blank string, which is shown as "(none)".
        val configured =
            path.targets.targets.value
                .joinToString(", ") { it.name }
                .ifBlank { "(none)" }
        emit(
            owner.errorChunk(
                classifiedText(
                    summary = "No remote training target named '${ref.target}' is configured",
                    code = "model_not_found",
                    explanation = "Configured targets: $configured.",
                    suggestion = "Add the target again, or pick another model.",
                ),
            ),
        )
        return
    }
    // Both the client-build failure and the stream failure use this, so they read the same.
    val what = "${target.name} couldn't answer with ${ref.modelId}"
    val client =
        try {
            path.clientFor(target)
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than become an in-stream error.
            throw e
        } catch (e: Exception) {
            emit(owner.errorChunk(owner.remoteFailureText(what = what, cause = e)))
            return
        }

    // The conversation, with the tool definitions, flattened to remote prompt messages.
    var failure: Throwable? = null
    // Only text deltas accumulate here. Thinking deltas are streamed but left out of the terminal
    // chunk's full text.
    val fullText = StringBuilder()
    var finishReason: String? = null
    val request =
        RemoteChatRequest(
            model = ref.modelId,
            messages = remotePromptMessages(owner.withTools(messages, tools)),
            maxTokens = maxTokens,
        )
    // Upstream errors are stored rather than thrown, so any deltas already emitted stay and the
    // error chunk follows them. Exceptions thrown by emit itself are not caught here.
    client.chat(request)
        .catch { failure = it }
        .collect { output ->
            when (output) {
                is RemoteChatOutput.Text -> {
                    fullText.append(output.content)
                    emit(ChatDelta(textDelta = output.content))
                }
                is RemoteChatOutput.Thinking -> emit(ChatDelta(thinkingDelta = output.content))
                is RemoteChatOutput.Finished -> finishReason = output.finishReason
            }
        }
    // This is copied to a local val because the captured var cannot be smart-cast.
    val problem = failure
    if (problem == null) {
        // This is reached only when the stream completed without error. A missing finish reason
        // becomes "stop".
        emit(owner.terminalChunk(fullText.toString(), tools, finishReason ?: "stop"))
    } else {
        // A failed stream is reported as classified text with the reason.
        Logger.w("SeldaroLocalLlmProvider", "remote chat on ${target.name} failed: ${problem.message}")
        emit(owner.errorChunk(owner.remoteFailureText(what = what, cause = problem)))
    }
}

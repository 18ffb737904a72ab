/*
 * Being sealed, these three cases let a `when` over chat events be exhaustive without an else
 * branch.
 */
package com.seldaro.ai.training.remote

/** Events of a streamed remote chat. */
sealed interface RemoteChatEvent {
    data class Opened(val backend: String?) : RemoteChatEvent
    data class Delta(val text: String) : RemoteChatEvent
    data class Completed(val text: String, val backend: String?, val finishReason: String?) : RemoteChatEvent
}

/*
 * Renders one agent message through the shared message bubble, passing the given image loader
 * along for its pictures.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable

import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.components.MessageBubble
import com.seldaro.ai.ui.components.MessageImageLoader

@Composable
internal fun AgentMessageBubble(message: AgentMessage, imageLoader: MessageImageLoader) {
    MessageBubble(message, imageLoader = imageLoader)
}

/*
 * Shows an agent message by passing it unchanged to the shared MessageBubble composable.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable
import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.components.MessageBubble

@Composable
private fun AgentMessageBubble(message: AgentMessage) {
    MessageBubble(message = message)
}

package com.seldaro.ai.ui.screens

import androidx.compose.runtime.Composable

import com.seldaro.ai.model.AgentMessage
import com.seldaro.ai.ui.components.MessageBubble

@Composable
private fun AgentMessageBubble(message: AgentMessage) {
    // Delegates entirely to MessageBubble and adds nothing for this screen.
    MessageBubble(message)
}

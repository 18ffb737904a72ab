package com.seldaro.ai.model

/**
 * Represents the role of a message sender in a conversation.
 */
enum class MessageRole {
    /** Message from the user */
    USER,

    /** Message from the AI assistant */
    ASSISTANT,

    /** Result from a tool execution */
    TOOL,

    /** System prompt/instructions */
    SYSTEM
}

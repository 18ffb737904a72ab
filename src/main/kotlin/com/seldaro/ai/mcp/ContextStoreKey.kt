package com.seldaro.ai.mcp

/**
 * Identity used to select an isolated [ContextStore].
 */
sealed interface ContextStoreKey {
    /** Key under which the store is kept. */
    val id: String

    /** The shared local bucket. */
    data object Local : ContextStoreKey {
        override val id: String = "local"
    }

    /** Bucket of a single client. */
    data class Client(val clientId: String) : ContextStoreKey {
        /**
         * The prefixes keep a client and a conversation with the same raw id in separate stores.
         */
        override val id: String = "client:$clientId"
    }

    /** Bucket of a single conversation. */
    data class Conversation(val conversationId: String) : ContextStoreKey {
        override val id: String = "conversation:$conversationId"
    }

    companion object {
        /**
         * A null or blank client id falls back to Local, so all such callers share one bucket.
         */
        fun forClient(clientId: String?): ContextStoreKey =
            clientId?.takeIf { it.isNotBlank() }?.let(ContextStoreKey::Client) ?: Local

        fun forConversation(conversationId: String?): ContextStoreKey =
            conversationId?.takeIf { it.isNotBlank() }?.let(ContextStoreKey::Conversation) ?: Local
    }
}

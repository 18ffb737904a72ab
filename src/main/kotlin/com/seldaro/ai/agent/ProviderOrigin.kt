package com.seldaro.ai.agent

/**
 * Where a provider was sourced from.
 */
enum class ProviderOrigin {
    /**
     * Declaration order fixes ordinal and entries, and reordering changes both.
     */
    BUILTIN,

    PACK,

    USER_CONFIGURED,

    DISCOVERED,
}

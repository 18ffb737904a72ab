package com.seldaro.ai.cli

/** How an option's value is supplied. */
enum class OptionKind {
    /**
     * Takes no value token, and OptionSpec rejects a default for it.
     */
    FLAG,
    STRING,
    INT,
    LIST,
}

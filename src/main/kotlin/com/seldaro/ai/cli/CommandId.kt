package com.seldaro.ai.cli

// --- Primitive types ----------------------------------------------------------

/** Command identifier. */
@JvmInline
value class CommandId(val value: String)

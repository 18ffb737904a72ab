@file:JvmName("CliBackendKt")

package com.seldaro.ai.cli

/**
 * The command that can claim stdout for a wire protocol.
 */
val EXCLUSIVE_STDOUT_COMMAND = CommandId("mcp.serve")

/** The transport flag that claims stdout. */
const val EXCLUSIVE_STDOUT_FLAG = "stdio"

/** The transport flag that does not claim stdout. */
const val EXCLUSIVE_STDOUT_CONFLICT_FLAG = "http"

/**
 * Whether [invocation] claims standard output: [EXCLUSIVE_STDOUT_COMMAND] with `--stdio` and without `--http`.
 */
fun claimsExclusiveStdout(invocation: CommandInvocation): Boolean =
    invocation.spec.id == EXCLUSIVE_STDOUT_COMMAND &&
        invocation.flag(EXCLUSIVE_STDOUT_FLAG) &&
        !invocation.flag(EXCLUSIVE_STDOUT_CONFLICT_FLAG)

package com.seldaro.ai.cli

/**
 * One subcommand. [path] is the subcommand path — `listOf("chat", "list")` is `chat list` — and
 * must be non-empty.
 */
data class CommandSpec(
    val id: CommandId,
    val path: List<String>,
    val summary: String,
    val options: List<OptionSpec> = emptyList(),
    val args: List<ArgSpec> = emptyList(),
    val output: OutputMode = OutputMode.UNARY,
    val mutating: Boolean = false,
) {
    /**
     * Checked at construction, so an invalid spec fails when it is built rather than when a
     * command line is parsed.
     */
    init {
        require(path.isNotEmpty()) { "CommandSpec.path must not be empty" }
        // Only the last positional argument may take a variable number of values.
        require(args.dropLast(1).none { it.variadic }) {
            "only the final arg of '${path.joinToString(" ")}' may be variadic"
        }
    }

    /**
     * Recomputed on each read; `listOf("chat", "list")` yields "chat list".
     */
    val invocation: String get() = path.joinToString(" ")
}

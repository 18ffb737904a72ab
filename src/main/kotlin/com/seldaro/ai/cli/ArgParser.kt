/*
 * Turns argv into a ParseOutcome. The leading non-dash words pick the command. A token loop then
 * sorts the rest into scalar options, repeatable list options and positional arguments. Each
 * option is checked against the command's own options plus the global ones. After the loop, the
 * outcome is a help screen, a usage failure for conflicting, missing or surplus input, or a
 * CommandInvocation with derived GlobalFlags. The envelope helpers name the command in JSON output
 * when parsing ends in help or refusal.
 */
package com.seldaro.ai.cli

/**
 * The argv parser: resolves the command against [COMMAND_TREE], reads its options and the
 * [GLOBAL_OPTIONS] (accepted anywhere on the line), and checks the positional arguments.
 */
internal fun parseArgs(argv: List<String>): ParseOutcome {
    val leading = argv.takeWhile { !it.startsWith("-") }
    // The second value is the argv index where option parsing starts. Earlier words were consumed
    // as the command path. When nothing resolves, parsing starts at 0, so the typed words become
    // positionals.
    val resolved = resolveCommand(leading)
    val spec = resolved?.first
    // Without a resolved command only the global options are known, so any command-specific option
    // is reported as unknown.
    val known = spec?.options.orEmpty() + GLOBAL_OPTIONS
    val options = mutableMapOf<String, String>()
    val lists = mutableMapOf<String, MutableList<String>>()
    val positional = mutableListOf<String>()
    var index = resolved?.second ?: 0
    var onlyArgs = false
    while (index < argv.size) {
        val token = argv[index++]
        // A lone '-' is kept as a positional value. After '--', every token is positional, even
        // ones starting with a dash.
        if (onlyArgs || !token.startsWith("-") || token == "-") {
            positional += token
            continue
        }
        if (token == "--") {
            onlyArgs = true
            continue
        }
        // A long option splits at its first '='. Without '=', inline is null and the value comes
        // from the next token. '--name=' gives an empty inline value, not null.
        val (name, inline) = if (token.startsWith("--")) {
            token.removePrefix("--").substringBefore('=') to token.substringAfter('=', "").takeIf { '=' in token }
        } else {
            // Only a single-character short form like '-j' is looked up. '-abc', or a short name
            // no option declares, keeps the whole token as the name and fails as unknown.
            val short = token.removePrefix("-").singleOrNull()
            (known.firstOrNull { it.shortName != null && it.shortName == short }?.name ?: token) to null
        }
        // The message names the command's invocation when one resolved, and otherwise just the
        // token.
        val option = known.firstOrNull { it.name == name }
            ?: return usage("Unknown option '$token'${spec?.let { " for `${it.invocation}`" }.orEmpty()}.", spec)
        // Flags are stored as the string "true". Any inline value, even an empty one, is refused.
        if (option.kind == OptionKind.FLAG) {
            if (inline != null) return usage("--${option.name} takes no value.", spec)
            options[option.name] = "true"
            continue
        }
        // The next token is taken whatever it looks like, so '--model --json' makes '--json' the
        // model. Running out of tokens is a usage error.
        val value = inline ?: argv.getOrNull(index++) ?: return usage("--${option.name} needs a value.", spec)
        // INT values are only checked here and are stored as the original string.
        if (option.kind == OptionKind.INT && value.toIntOrNull() == null) {
            return usage("--${option.name} expects a whole number, got '$value'.", spec)
        }
        // LIST options accumulate every occurrence in order. For scalar options a repeated
        // occurrence overwrites the earlier one.
        if (option.kind == OptionKind.LIST) lists.getOrPut(option.name) { mutableListOf() } += value
        else options[option.name] = value
    }

    // Help is read after the loop, so --help or its short form works anywhere on the line. Option
    // errors found in the loop still take precedence.
    val help = options["help"] == "true"
    // With no resolved command, an empty path shows root help. A known group typed alone, or with
    // --help, shows that group's help. Anything else is an unknown command.
    if (spec == null) {
        val group = leading.firstOrNull()
        return when {
            group == null -> ParseOutcome.HelpRequested.Root
            group in commandGroups() && (help || leading.size == 1) -> ParseOutcome.HelpRequested.Group(group)
            else -> ParseOutcome.Failure(
                CliError(
                    code = CliError.UNKNOWN_COMMAND,
                    message = "Unknown command '${leading.joinToString(" ")}'.",
                    hint = "Run 'seldaro --help' for the list of commands.",
                ),
            )
        }
    }
    // Help is returned before the required-option and argument checks, so an incomplete command
    // line can still show its help.
    if (help) return ParseOutcome.HelpRequested.Command(spec)
    if (options["local"] == "true" && options["remote"] == "true") {
        return usage("--local and --remote cannot be combined.", spec)
    }
    // A required option counts as given whether it was parsed as a scalar or a list option.
    spec.options.firstOrNull { it.required && it.name !in options && it.name !in lists }
        ?.let { return usage("`${spec.invocation}` needs --${it.name}.", spec) }
    // Only non-optional arguments are counted. The error names the first missing one by index:
    // with args [src, dest] and no positionals, it reports <src>.
    val needed = spec.args.count { !it.optional }
    if (positional.size < needed) {
        return usage("`${spec.invocation}` needs <${spec.args[positional.size].name}>.", spec)
    }
    // A final rest argument absorbs any surplus. Otherwise the first extra token is reported. A
    // command with no declared args refuses every positional.
    if (spec.args.lastOrNull()?.rest != true && positional.size > spec.args.size) {
        return usage("Unexpected argument '${positional[spec.args.size]}' for `${spec.invocation}`.", spec)
    }
    val globals = GlobalFlags(
        json = options["json"] == "true",
        quiet = options["quiet"] == "true",
        verbose = options["verbose"] == "true",
        forceBackend = when {
            options["local"] == "true" -> BackendKind.EMBEDDED
            options["remote"] == "true" -> BackendKind.REMOTE
            else -> null
        },
        endpoint = options["endpoint"],
        assumeYes = options["yes"] == "true",
    )
    // Global options are removed from the command's options unless the command declares an option
    // of the same name itself.
    val globalNames = GLOBAL_OPTIONS.map { it.name }.toSet()
    return ParseOutcome.Success(
        CommandInvocation(
            spec = spec,
            options = options.filterKeys { it !in globalNames || spec.options.any { o -> o.name == it } },
            listOptions = lists,
            args = positional,
            globals = globals,
        ),
    )
}

/** Whether [argv] asks for `--json`, read straight from the tokens (before any `--`). */
internal fun requestsJson(argv: List<String>): Boolean =
    argv.takeWhile { it != "--" }.any { it == "--json" || it == "-j" }

/** The `command` an envelope for a help screen carries. */
internal fun envelopeCommand(help: ParseOutcome.HelpRequested): String = when (help) {
    is ParseOutcome.HelpRequested.Root -> "help"
    is ParseOutcome.HelpRequested.Group -> help.group
    is ParseOutcome.HelpRequested.Command -> help.spec.id.value
}

/** The `command` an envelope for a refused command line carries: the resolved id, else the words typed. */
internal fun envelopeCommand(argv: List<String>): String {
    // When nothing resolves, the typed words are joined with dots, so 'foo bar' gives 'foo.bar'.
    // With no words at all the result is 'seldaro'.
    val leading = argv.takeWhile { !it.startsWith("-") }
    return resolveCommand(leading)?.first?.id?.value
        ?: leading.joinToString(".").ifEmpty { "seldaro" }
}

/**
 * The hint becomes 'seldaro <invocation> --help', or 'seldaro --help' when no command resolved.
 */
private fun usage(message: String, spec: CommandSpec?): ParseOutcome.Failure = ParseOutcome.Failure(
    CliError(
        code = CliError.BAD_USAGE,
        message = message,
        hint = "Run 'seldaro ${spec?.invocation?.plus(" ") ?: ""}--help' for usage.",
    ),
)

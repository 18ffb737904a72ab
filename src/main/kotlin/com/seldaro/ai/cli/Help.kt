package com.seldaro.ai.cli

// MARK: - Dispatch

/**
 * The mechanically-derived renderer for a command tree.
 *
 * One place owns the grammar of `--help` output, so no two commands format their flags differently.
 *
 * This is a pure function of a [CommandSpec]; a [ParseOutcome.HelpRequested] carries the spec to render.
 */
public fun renderHelp(spec: CommandSpec?): String = if (spec == null) renderRootHelp() else renderCommandHelp(spec)

/**
 * Render help for everything [ParseOutcome.HelpRequested] can point at: the root, a group, or one command.
 */
public fun renderHelp(target: ParseOutcome.HelpRequested): String = when (target) {
    is ParseOutcome.HelpRequested.Root -> renderRootHelp()
    is ParseOutcome.HelpRequested.Group -> renderGroupHelp(target.group)
    is ParseOutcome.HelpRequested.Command -> renderCommandHelp(target.spec)
}

/**
 * The screen shown when a user reaches for the *group* rather than one of its commands — what is
 * under it, and what to do to find out more, in the same grammar as [renderRootHelp].
 */
public fun renderGroupHelp(group: String): String {
    val members = COMMAND_TREE.filter { it.path.first() == group }
    // An unknown group, or one with no commands, falls back to the root screen rather than
    // printing an empty list.
    if (members.isEmpty()) return renderRootHelp()

    val lines = mutableListOf<String>()
    lines += "USAGE"
    lines += "    seldaro $group <command> [options] [arguments]"
    lines += ""
    lines += "COMMANDS"

    // Drop the group prefix: the usage line already says which group this is.
    val entries = members.map { it.leafLabel() to it.summary }
    lines += rows(entries, labelWidth = entries.labelWidth())

    lines += ""
    lines += wrap("Run 'seldaro $group <command> --help' for one command's options.")
    // A trailing newline ends the output, matching the other renderers.
    return lines.joinToString("\n") + "\n"
}

private fun renderRootHelp(): String {
    val lines = mutableListOf<String>()
    lines += "seldaro \u2014 index, search and run agents over your codebase, from the shell"
    lines += ""
    lines += "USAGE"
    lines += "    seldaro <command> [options] [arguments]"
    lines += ""
    lines += "COMMANDS"

    // A lone command keeps its own row and its own summary. Only a *group* collapses to its children —
    // one row per member belongs on the group's own help screen, not here.
    val commands = commandGroups().map { it to groupSummary(it) }
    lines += rows(commands, labelWidth = commands.labelWidth())

    lines += ""
    lines += "GLOBAL OPTIONS"
    val globals = GLOBAL_OPTIONS.map { optionLabel(it) to optionDescription(it) }
    lines += rows(globals, labelWidth = globals.labelWidth())

    lines += ""
    lines += wrap(
        "Run 'seldaro <group> --help' to list a group's commands, or 'seldaro <command> --help' for one " +
            "command's options. Global options follow the command: 'seldaro status --json'.",
    )
    return lines.joinToString("\n") + "\n"
}

/** What a command is called relative to its group: `save`, `search chunks`. */
private fun CommandSpec.leafLabel(): String {
    val leaf = path.drop(1).joinToString(" ")
    // A single-element path has no leaf after the group, so the command is labelled by its own
    // name.
    return if (leaf.isEmpty()) path.first() else leaf
}

/**
 * The one-line summary a command list shows for [group]: its single command's own summary when there is
 * one, otherwise the names of what is under it.
 */
private fun groupSummary(group: String): String {
    // A group whose only path element is its own name is a lone command. It keeps its own summary
    // instead of listing children.
    val leaf = COMMAND_TREE.firstOrNull { it.path == listOf(group) }
    if (leaf != null) return leaf.summary

    return COMMAND_TREE.filter { it.path.first() == group }
        .joinToString(", ") { it.path.drop(1).joinToString(" ") }
}

private fun renderCommandHelp(spec: CommandSpec): String {
    val lines = mutableListOf<String>()
    lines += "USAGE"
    lines += "    ${usageLine(spec)}"
    lines += ""
    lines += wrap(spec.summary)

    // OPTIONS and GLOBAL OPTIONS share one label column, so the eye moves down a single seam instead of
    // re-finding it per block.
    val width = (spec.options + GLOBAL_OPTIONS).map { optionLabel(it) to "" }.labelWidth()

    if (spec.options.isNotEmpty()) {
        lines += ""
        lines += "OPTIONS"
        lines += rows(spec.options.map { optionLabel(it) to optionDescription(it) }, labelWidth = width)
    }

    lines += ""
    lines += "GLOBAL OPTIONS"
    lines += rows(GLOBAL_OPTIONS.map { optionLabel(it) to optionDescription(it) }, labelWidth = width)

    if (spec.args.isNotEmpty()) {
        lines += ""
        lines += "ARGUMENTS"
        val entries = spec.args.map { argLabel(it) to argDescription(it) }
        lines += rows(entries, labelWidth = entries.labelWidth())
    }

    if (spec.outputMode == OutputMode.STREAMING) {
        lines += ""
        lines += "OUTPUT"
        lines += wrap(
            "This command streams. Under --json the envelope stream is newline-delimited JSON \u2014 " +
                "one envelope per line: zero or more 'event' lines and then exactly one 'result' or " +
                "'error' line, so a reader can act on each line instead of buffering the whole run. " +
                "That stream is on stdout for every command except `mcp serve --stdio`, where stdout is " +
                "the MCP client's JSON-RPC transport and the envelopes move to stderr. Progress for " +
                "humans always goes to stderr.",
            width = 96,
        ).map { "    $it" }
    }

    if (spec.mutating) {
        lines += ""
        lines += "NOTE"
        lines += wrap(
            "This command changes state. When stdin is not interactive it refuses rather than " +
                "blocking on a prompt nothing will answer; pass --yes to confirm up front.",
            width = 96,
        ).map { "    $it" }
    }

    return lines.joinToString("\n") + "\n"
}

// MARK: - Lines

/** `seldaro search chunks --type <type> [options] <query>`. */
private fun usageLine(spec: CommandSpec): String {
    val parts = mutableListOf("seldaro", spec.invocation)
    // Only required options appear by name. Every optional one is covered by "[options]".
    for (option in spec.options.filter { it.required }) parts += "--${option.name} ${valueLabel(option)}"
    parts += "[options]"
    for (arg in spec.args) parts += argLabel(arg)
    return parts.joinToString(" ")
}

private fun optionLabel(option: OptionSpec): String {
    // A fixed-width gutter so long and short flags line up in one column.
    val gutterWidth = 4
    // With a one-character shorthand, "-x, " is exactly four characters. The four-space gutter
    // then starts every "--name" in the same column.
    val head = if (option.shortName != null) "-${option.shortName}, --${option.name}"
    else " ".repeat(gutterWidth) + "--${option.name}"
    return if (option.kind == OptionKind.FLAG) head else "$head ${valueLabel(option)}"
}

private fun valueLabel(option: OptionSpec): String {
    val base = option.valueName ?: if (option.kind == OptionKind.INT) "<n>" else "<value>"
    // The "..." is added even to a custom valueName, so list options always read as repeatable.
    return if (option.kind == OptionKind.LIST) "$base..." else base
}

private fun optionDescription(option: OptionSpec): String {
    val facts = buildList {
        if (option.required) add("required")
        if (option.kind == OptionKind.LIST) add("repeatable")
        option.defaultValue?.let { add("default: $it") }
    }
    return if (facts.isEmpty()) option.help else "${option.help} (${facts.joinToString(", ")})"
}

private fun argLabel(arg: ArgSpec): String {
    val ellipsis = if (arg.rest) "..." else ""
    val core = "<${arg.name}>$ellipsis"
    return if (!arg.optional) core else "[$core]"
}

private fun argDescription(arg: ArgSpec): String {
    val facts = buildList {
        if (arg.optional) add("optional")
        if (arg.rest) add("takes the rest of the line")
    }
    return if (facts.isEmpty()) arg.help else "${arg.help} (${facts.joinToString(", ")})"
}

/**
 * An empty list gives width 0, so labels are not padded.
 */
private fun List<Pair<String, String>>.labelWidth(): Int = maxOfOrNull { it.first.length } ?: 0

/**
 * `rows`: [(label, description)] → two hanging columns, continuation lines indented to the seam.
 *
 * A long description wraps under itself rather than under the label, so a wrapped option still reads as
 * one row.
 */
private fun rows(pairs: List<Pair<String, String>>, labelWidth: Int): List<String> {
    val indent = "    "
    val gutter = 2
    val wrapAt = 100
    // The floor of 32 keeps descriptions readable next to very long labels, at the cost of
    // exceeding 100 columns. With labelWidth 70 the budget is 100 - 4 - 70 - 2 = 24, so 32 is used
    // and rows reach 108.
    val descWidth = maxOf(32, wrapAt - indent.length - labelWidth - gutter)
    val hanging = " ".repeat(indent.length + labelWidth + gutter)

    val lines = mutableListOf<String>()
    for ((label, description) in pairs) {
        val desc = wrap(description, width = descWidth)
        // `trimEnd` so an empty description doesn't leave padding behind.
        lines += (indent + label.padEnd(labelWidth) + " ".repeat(gutter) + desc.first()).trimEnd()
        for (more in desc.drop(1)) lines += (hanging + more).trimEnd()
    }
    return lines
}

private fun wrap(text: String, width: Int = 100): List<String> {
    val words = text.split(' ').filter { it.isNotEmpty() }
    // Empty or all-space text still yields one empty line, so callers such as rows can always take
    // first().
    if (words.isEmpty()) return listOf("")
    val lines = mutableListOf<String>()
    var current = StringBuilder()
    for (word in words) {
        if (current.isEmpty()) current.append(word)
        else if (current.length + 1 + word.length <= width) current.append(' ').append(word)
        else { lines += current.toString(); current = StringBuilder(word) }
    }
    lines += current.toString()
    return lines
}

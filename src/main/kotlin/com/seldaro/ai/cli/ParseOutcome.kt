package com.seldaro.ai.cli

/** The three outcomes of parsing a command line. */
sealed interface ParseOutcome {
    /** A command to run. */
    data class Success(val invocation: CommandInvocation) : ParseOutcome

    /** Help was asked for: for the root, for one group, or for one command. */
    sealed interface HelpRequested : ParseOutcome {
        /** The dispatcher prints the root surface. */
        data object Root : HelpRequested

        /** The dispatcher prints one noun group's verbs. */
        data class Group(val group: String) : HelpRequested

        /** The dispatcher prints a single command's options. */
        data class Command(val spec: CommandSpec) : HelpRequested
    }

    /** Usage failure, carried as a [CliError]. */
    data class Failure(val error: CliError) : ParseOutcome
}

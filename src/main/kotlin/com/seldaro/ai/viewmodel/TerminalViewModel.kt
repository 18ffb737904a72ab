/*
 * Runs one typed command at a time through the process runner and keeps the transcript. run trims
 * the text and splits it with parseArgv, then sets running. In the view-model scope it executes
 * the argv and merges the output with combineOutput. It appends an entry and then clears running.
 */
package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldaro.ai.platform.ProcessResult
import com.seldaro.ai.platform.ProcessRunner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs a terminal: it executes a single foreground command — parsed into an argv and run through
 * [ProcessRunner] — and echoes the transcript as a list of [CommandEntry]s.
 */
class TerminalViewModel(private val processRunner: ProcessRunner) : ViewModel() {

    /** One echoed command and its combined output. */
    data class CommandEntry(val command: String, val output: String, val exitCode: Int, val failed: Boolean)

    private val _entries = MutableStateFlow<List<CommandEntry>>(emptyList())
    val entries: StateFlow<List<CommandEntry>> = _entries.asStateFlow()

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    /** Whether foreground execution is available on this build. */
    fun isSupported(): Boolean = processRunner.isSupported

    /** Parse, execute in [workdir], and record [command]. */
    fun run(command: String, workdir: String?) {
        val trimmed = command.trim()
        val current = _running.value
        // Blank input, and any call made while running is still true, returns without recording
        // anything.
        if (trimmed.isEmpty() || current) return
        val argv = parseArgv(trimmed)
        // Input made only of quotes, such as "" or '', parses to no tokens and is dropped here.
        if (argv.isEmpty()) return
        _running.value = true
        viewModelScope.launch {
            val result =
                try {
                    processRunner.execute(argv, workdir, 120_000L)
                } catch (e: Exception) {
                    ProcessResult(
                        exitCode = -1,
                        stdout = "",
                        stderr = e.message ?: "Command failed",
                    )
                }
            // The list is replaced with a new list, not mutated in place, so collectors of entries
            // see the change.
            _entries.value =
                _entries.value +
                    CommandEntry(
                        command = trimmed,
                        output = combineOutput(result),
                        exitCode = result.exitCode,
                        failed = result.exitCode != 0,
                    )
            // This runs only after the entry is appended, so a new run cannot start before this
            // command's result is visible.
            _running.value = false
        }
    }

    /** Clear the transcript. */
    fun clear() {
        _entries.value = emptyList()
    }

    companion object {
        /** Splits [command] into argv tokens, honoring simple double/single quotes (no shell evaluation). */
        fun parseArgv(command: String): List<String> {
            val out = mutableListOf<String>()
            val current = StringBuilder()
            var quote: Char? = null
            // Quote characters are dropped and only delimit text. For example, echo "a b" c gives
            // [echo, a b, c], and an unclosed quote keeps the rest of the line as one token.
            for (c in command) {
                when {
                    quote != null ->
                        if (c == quote) quote = null else current.append(c)
                    c == '"' || c == '\'' -> quote = c
                    c.isWhitespace() -> if (current.isNotEmpty()) {
                        out.add(current.toString())
                        current.clear()
                    }
                    else -> current.append(c)
                }
            }
            if (current.isNotEmpty()) out.add(current.toString())
            return out
        }

        /**
         * Stdout comes first, then stderr, then the timeout and truncation markers, each joined by
         * a newline only if text already precedes it. For example, blank stdout, stderr "err\n"
         * and a timeout give "err\n[timed out]". All-blank output gives "(no output)".
         */
        fun combineOutput(result: ProcessResult): String = buildString {
            if (result.stdout.isNotBlank()) append(result.stdout.trimEnd())
            if (result.stderr.isNotBlank()) {
                if (isNotEmpty()) append('\n')
                append(result.stderr.trimEnd())
            }
            if (result.timedOut) {
                if (isNotEmpty()) append('\n')
                append("[timed out]")
            }
            if (result.truncated) {
                if (isNotEmpty()) append('\n')
                append("[output truncated]")
            }
        }.ifBlank { "(no output)" }
    }
}

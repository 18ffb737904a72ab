package com.seldaro.ai.mcp

import java.util.Locale

/**
 * Pure functions for turning an open conversation into a portable handoff.
 * Nothing here touches Android, so the whole packaging decision (what counts
 * as a goal, what survives truncation, how the resume prompt is assembled)
 * can be covered by plain JVM unit tests.
 *
 * A handoff is a snapshot of the conversation at the time it is packed.
 */
object HandoffPackager {

    /**
     * Rough cap for the serialized summary, as a crude char-based estimate.
     * Keeps a long session's summary bounded instead of an unbounded wall
     * of text.
     */
    const val DEFAULT_MAX_CHARS = 6000

    /** Lower bound for the budget, whatever the caller passes. */
    private const val MIN_MAX_CHARS = 800

    /**
     * Heading of the transcript section, written whenever at least one turn
     * fits, so the budget math accounts for it up front.
     */
    private const val TRANSCRIPT_HEADER = "## Recent turns\n\n"

    private const val ELLIPSIS = "\u2026"

    /** Per-turn cap, also used for the "where it left off" section. */
    private const val MAX_TURN_CHARS = 900
    private const val MAX_GOAL_CHARS = 600

    enum class Role { USER, ASSISTANT }

    data class Turn(val role: Role, val text: String, val files: List<String> = emptyList())

    data class Packed(
        /** Rendered summary of the conversation. */
        val summary: String,
        /** Every file path surfaced across the conversation, deduped, in order. */
        val files: List<String>,
        val turnsIncluded: Int,
        val turnsDropped: Int,
    )

    fun pack(
        title: String,
        workspacePath: String?,
        model: String,
        turns: List<Turn>,
        maxChars: Int = DEFAULT_MAX_CHARS,
    ): Packed {
        /**
         * Zero or negative maxChars still yields an 800-char budget.
         */
        val budget = maxChars.coerceAtLeast(MIN_MAX_CHARS)

        /**
         * Blank turns are left out of the transcript and the dropped count, but their files are
         * still collected below.
         */
        val usable = turns.filter { it.text.isNotBlank() }

        /**
         * Paths are trimmed before deduping, so " a" and "a" merge. Only the first 20 distinct
         * paths are kept, in order of first appearance.
         */
        val files = turns.asSequence()
            .flatMap { it.files.asSequence() }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .take(20)
            .toList()

        val goal = usable.firstOrNull { it.role == Role.USER }
            ?.text?.trim()?.let { clip(it, MAX_GOAL_CHARS) }

        val lastAssistant = usable.lastOrNull { it.role == Role.ASSISTANT }
            ?.text?.trim()?.let { clip(it, MAX_TURN_CHARS) }

        // Everything that isn't the transcript — goal, files, where-it-left-off.
        // Written up front so the transcript section can be budgeted against
        // whatever headroom is actually left.
        val head = buildString {
            append("# Handoff — ").append(title).append('\n')
            if (!workspacePath.isNullOrBlank()) {
                append("Workspace: `").append(workspacePath).append("`").append('\n')
            }
            append("Started on: ").append(model).append('\n')
            append('\n')
            append("## Goal").append('\n')
            append(goal ?: "_The conversation has no user turn yet._").append('\n')

            if (files.isNotEmpty()) {
                append('\n')
                append("## Files this conversation touched").append('\n')
                for (f in files) append("- `").append(f).append("`").append('\n')
            }

            if (lastAssistant != null) {
                append('\n')
                append("## Where it left off").append('\n')
                append(lastAssistant).append('\n')
            }
        }

        // The transcript is greedy newest-first: walk back from the most
        // recent turn and keep adding as long as the budget allows.
        val remaining = budget - head.length - TRANSCRIPT_HEADER.length
        val selected = ArrayDeque<Turn>()
        var used = 0
        /**
         * The head is never truncated, so a long title or workspace path can use up the whole
         * budget. Then no turn is kept and every usable turn counts as dropped.
         */
        if (remaining > 0) {
            for (i in usable.indices.reversed()) {
                val turn = usable[i]
                // The cost is measured on the clipped rendering, so one turn costs at most 900
                // characters of text plus its role prefix and blank line.
                val cost = renderTurn(turn).length
                // Stopping at the first turn that does not fit keeps the transcript a contiguous
                // run of the newest turns. An older, shorter turn is never kept past that gap.
                if (used + cost <= remaining) {
                    selected.addFirst(turn)
                    used += cost
                } else {
                    break
                }
            }
        }
        val dropped = usable.size - selected.size

        val summary = buildString {
            append(head)
            if (dropped > 0) {
                append('\n')
                append("_").append(dropped)
                    .append(" earlier turn(s) omitted for length — this transcript is partial._")
                    .append('\n')
            }
            if (selected.isNotEmpty()) {
                append('\n')
                append(TRANSCRIPT_HEADER)
                for (turn in selected) append(renderTurn(turn))
            }
        }
        /**
         * This drops the blank line that ends the last rendered turn.
         */
        return Packed(summary.trimEnd(), files, selected.size, dropped)
    }

    /**
     * Assembles the ready-to-paste resume prompt around the already rendered
     * [Packed.summary], the handoff id and its URI.
     */
    fun resumePrompt(packed: Packed, handoffId: String, uri: String): String = buildString {
        append("You are picking up a coding conversation that started in Seldaro AI. Continue from the context below.").append('\n')
        append('\n')
        append(packed.summary).append('\n')
        append('\n')
        append("---").append('\n')
        append(
            "If you are connected to Seldaro's MCP server on this machine, call `handoff_claim` " +
                "with id `$handoffId` for the authoritative copy (valid ~15 minutes). Otherwise the context above is complete on its own."
        ).append('\n')
        append("Handoff URI: ").append(uri).append('\n')
    }.trimEnd()

    /**
     * Argument keys (matched case-insensitively) that count as a file path
     * argument of an MCP tool call.
     */
    private val FILE_ARG_KEYS = setOf(
        "path", "file", "file_path", "filepath", "relative_path", "target", "directory",
    )

    fun filePathsIn(arguments: Map<String, String>): List<String> = arguments
        .filter { it.key.lowercase(Locale.ROOT) in FILE_ARG_KEYS }
        .values
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    private fun renderTurn(turn: Turn): String {
        val who = if (turn.role == Role.USER) "user" else "assistant"
        return "**$who:** ${clip(turn.text.trim(), MAX_TURN_CHARS)}\n\n"
    }

    /**
     * The result never exceeds max. For example, a 1000-char text with max 900 becomes 899 chars
     * plus the ellipsis.
     */
    private fun clip(s: String, max: Int): String =
        if (s.length <= max) s else s.take(max - 1) + ELLIPSIS

    /** Client name this app identifies itself with. */
    const val SELF_CLIENT = "seldaro-ai"
}

/*
 * Checks that rankCommands orders palette commands from a query and a list of recent ids. It
 * asserts the exact id order for a blank query, for title matches, for a keyword match, for a
 * group-name match and for a query that matches nothing.
 */
package com.seldaro.ai.commands

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CommandRankingTest {
    private fun cmd(id: String, title: String, group: String = "Actions", keywords: String = "") =
        PaletteCommand(id, title, group = group, keywords = keywords) {}

    private val commands = listOf(
        cmd("nav.models", "Models", group = "Navigate"),
        cmd("action.training_start", "Start training…", keywords = "train fine-tune lora"),
        cmd("action.model_import", "Import model…", keywords = "gguf hugging face"),
        cmd("nav.settings", "Settings", group = "Navigate"),
    )

    @Test
    fun `recents lead a blank query, and a query ranks title over keyword matches, ties by recency`() {
        // "gone" names no command, and the blank-query result simply skips it. The result lists
        // the recents first in their given order, then the remaining commands in list order.
        val recent = listOf("nav.settings", "gone", "action.model_import")
        assertEquals(
            listOf("nav.settings", "action.model_import", "nav.models", "action.training_start"),
            rankCommands(commands, "  ", recent).map { it.id },
        )
        // Only the two titles containing "mod" match, and Models ranks ahead of the recently used
        // import.
        assertEquals(listOf("nav.models", "action.model_import"), rankCommands(commands, "mod", recent).map { it.id })
        assertEquals(listOf("action.training_start"), rankCommands(commands, "lora", recent).map { it.id })
        // "navigate" appears in no title or keyword, only in the Navigate group, and the recent
        // Settings entry leads that pair.
        assertEquals(listOf("nav.settings", "nav.models"), rankCommands(commands, "navigate", recent).map { it.id })
        assertEquals(emptyList<String>(), rankCommands(commands, "zzz", recent).map { it.id })
    }
}

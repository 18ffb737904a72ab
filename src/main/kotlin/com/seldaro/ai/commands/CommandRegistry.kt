package com.seldaro.ai.commands

import com.russhwolf.settings.Settings
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.navigation.iconVector

/**
 * Assembles the command set the palette searches.
 *
 * Discovery is **navigation + recents**: navigation comes straight from the sidebar's own
 * descriptor list, so the palette and the sidebar can never disagree about what exists.
 */
class CommandRegistry(private val settings: Settings) {

    /** One command per sidebar destination, executed by dispatching to [onNavigate]. */
    fun navigationCommands(onNavigate: (SidebarItem) -> Unit): List<PaletteCommand> =
        SidebarItem.entries.map { item ->
            PaletteCommand(
                id = "nav.${item.name.lowercase()}",
                title = item.label,
                subtitle = item.description,
                group = item.section.label,
                icon = item.iconVector(),
                perform = { onNavigate(item) },
            )
        }

    // --- Recents -------------------------------------------------------------------------------

    fun recentIds(): List<String> =
        settings.getStringOrNull(RECENTS_KEY)?.split(',')?.filter { it.isNotBlank() }.orEmpty()

    /** Records [id] as most-recent, capped. */
    fun recordRecent(id: String) {
        // Moves id to the front, drops its earlier copy and keeps five. For example, [a,b,c,d,e]
        // with c gives [c,a,b,d,e], and then f gives [f,c,a,b,d].
        val next = (listOf(id) + recentIds().filter { it != id }).take(MAX_RECENTS)
        // Stored comma-joined. recentIds splits on commas and drops blank entries, so an empty
        // list reads back as empty.
        settings.putString(RECENTS_KEY, next.joinToString(","))
    }

    companion object {
        private const val RECENTS_KEY = "palette_recent_ids"
        private const val MAX_RECENTS = 5
    }
}

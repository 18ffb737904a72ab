package com.seldaro.ai.commands

/**
 * Ranks [commands] against [query]. A blank query returns the command list with recently used
 * entries (in [recentIds] order) at the top. Otherwise every command that fuzzy-matches the title,
 * subtitle, keywords or group is returned, ordered by weighted score, then recency, then title length.
 */
fun rankCommands(
    commands: List<PaletteCommand>,
    query: String,
    recentIds: List<String>,
): List<PaletteCommand> {
    if (query.isBlank()) {
        val byId = commands.associateBy { it.id }
        // Recent ids with no matching command are dropped; the rest keep recentIds order.
        val recents = recentIds.mapNotNull { byId[it] }
        return recents + commands.filterNot { c -> recents.any { it.id == c.id } }
    }
    // Commands never used get Int.MAX_VALUE, so on equal score they sort after every recent one.
    val recentRank = recentIds.withIndex().associate { (i, id) -> id to i }
    return commands.mapNotNull { cmd ->
        val score = listOfNotNull(
            fuzzyScore(query, cmd.title)?.times(3),
            fuzzyScore(query, cmd.keywords)?.times(2)?.takeIf { cmd.keywords.isNotBlank() },
            cmd.subtitle?.let { fuzzyScore(query, it) },
            fuzzyScore(query, cmd.group),
        ).maxOrNull()
        // Commands matching no field are dropped; the best weighted field score wins.
        score?.let { cmd to it }
    }
        .sortedWith(
            compareByDescending<Pair<PaletteCommand, Int>> { it.second }
                .thenBy { recentRank[it.first.id] ?: Int.MAX_VALUE }
                .thenBy { it.first.title.length },
        )
        .map { it.first }
}

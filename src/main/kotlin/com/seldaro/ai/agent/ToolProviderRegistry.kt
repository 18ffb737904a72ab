package com.seldaro.ai.agent

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The registry every surface asks for its tools, so all of them get the same
 * answer.
 *
 * It holds [CanonicalTool]s and projects them per surface and platform. Sources
 * are merged by their priority, highest first, so the higher-priority
 * definition of a tool wins.
 *
 * Refreshes are diffed before they publish: an identical snapshot emits nothing,
 * and [version] only moves when something actually changed.
 */
class ToolProviderRegistry(
    private val sources: List<ToolSource>
) : ToolCatalog {

    private val _tools = MutableStateFlow(merge(sources.map { it.seed() }))
    override val tools: StateFlow<List<CanonicalTool>> = _tools.asStateFlow()

    /**
     * The seeded state is version 1; only a refresh that changes declarations moves it.
     */
    private val _version = MutableStateFlow(1L)
    override val version: StateFlow<Long> = _version.asStateFlow()

    override fun visibleTo(
        surface: ToolSurfaceId,
        platform: PlatformId,
        profile: ToolProfile?,
        maxToolTokens: Int
    ): List<CanonicalTool> {
        val reachable = _tools.value.filter { tool ->
            surface in tool.surfaces &&
                platform in tool.platforms &&
                // The compact profile keeps only the core tools.
                (profile != ToolProfile.COMPACT || ToolBudget.isCore(tool.name))
        }
        // Int.MAX_VALUE means no ceiling, so the sort is skipped entirely.
        if (maxToolTokens == Int.MAX_VALUE) return reachable

        // Ranked by tier. The sort is stable, so tools of the same tier keep
        // their listed order and two loads under the same ceiling keep the
        // same set.
        val ranked = reachable.sortedBy { it.provider.tier.ordinal }

        val kept = ArrayList<CanonicalTool>(ranked.size)
        var spent = 0
        for (tool in ranked) {
            val cost = ToolBudget.estimateTokens(tool)
            // The first tool always goes in, overshoot or not, so the palette
            // is never empty.
            if (spent + cost > maxToolTokens && kept.isNotEmpty()) break
            kept.add(tool)
            spent += cost
        }
        // The survivors are returned in the reachable list's order.
        val keptNames = HashSet<String>(kept.size).apply { kept.forEach { add(it.name) } }
        // Example with tiers A=2, B=0, C=1, costs 40, 30, 50 and a ceiling of 80: ranked B, C, A;
        // B (30) and C (80) fit, A would reach 120, so the result is [B, C].
        return reachable.filter { it.name in keptNames }
    }

    /**
     * The first match in merged order wins, which is the highest-priority source's entry.
     */
    override fun find(name: String): CanonicalTool? =
        _tools.value.firstOrNull { it.answersTo(name) }

    override suspend fun refresh(reason: String) {
        // A failing source contributes its seed rather than taking the palette
        // with it.
        val snapshot = sources.map { source ->
            runCatching { source.list() }
                .onFailure { if (it is CancellationException) throw it }
                .getOrDefault(source.seed())
        }
        val next = merge(snapshot)

        // Diff the declarations before publishing: a source re-describing an
        // unchanged tool must not look like a change, so `version` only moves
        // for a real one.
        if (next.map { it.declaration() } == _tools.value.map { it.declaration() }) return

        _tools.value = next
        _version.value = _version.value + 1
    }

    /**
     * Fold per-source lists into one, highest priority first. A tool in the
     * collapse list reached over two transports is one tool with both paths,
     * the higher-priority definition winning; any other name seen again keeps
     * a separate entry for the surfaces the earlier one does not cover.
     */
    private fun merge(perSource: List<List<CanonicalTool>>): List<CanonicalTool> {
        // sortedByDescending is stable, so sources with equal priority are merged in the order
        // they were passed to the constructor.
        val ordered = sources.indices
            .sortedByDescending { sources[it].priority }

        val merged = ArrayList<CanonicalTool>()
        val indexByName = HashMap<String, Int>()
        for (index in ordered) {
            for (tool in perSource[index]) {
                // Only the first entry for a name is indexed; a later duplicate is checked
                // against every entry already kept for that name.
                val at = indexByName[tool.name]
                if (at == null) {
                    indexByName[tool.name] = merged.size
                    merged.add(tool)
                    continue
                }
                val existing = merged[at]
                val policy = CLASS_A_PRECEDENCE[tool.name]
                if (policy?.collapseNow == true) {
                    // Same operation, two transports. The earlier (higher-priority)
                    // declaration owns the contract; every reachable path is kept so
                    // no surface loses it.
                    merged[at] = existing.copy(
                        surfaces = existing.surfaces + tool.surfaces,
                        platforms = existing.platforms + tool.platforms,
                        aliases = existing.aliases + tool.aliases
                    )
                    continue
                }
                // Not the collapse list: two different operations may share a
                // name across surfaces, so each surface keeps its own definition
                // rather than this one overwriting the other.
                val remaining = tool.surfaces - merged.filter { it.name == tool.name }.flatMap { it.surfaces }
                // If the earlier entries already cover every surface of this tool, the tool is
                // dropped entirely.
                if (remaining.isNotEmpty()) {
                    merged.add(tool.copy(surfaces = remaining))
                }
            }
        }
        return merged
    }
}

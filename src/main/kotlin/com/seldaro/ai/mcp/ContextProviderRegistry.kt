package com.seldaro.ai.mcp

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Aggregates `ContextSource`s into a single, reactive `McpResourceCatalog` +
 * `PromptCatalog`.
 *
 * ## Precedence
 * Sources are merged in descending [ContextSource.priority]. A resource is skipped when its
 * [ContextResource.uri] or any of its [ContextResource.aliases] was already claimed by a
 * higher-priority source; a prompt is skipped when its name was already taken.
 *
 * ## Refresh + version
 * [refresh] rescans the sources, rebuilds the merged catalog, and bumps [version] ONLY when the
 * resolved declarations actually changed. A source that throws is treated as contributing its
 * `seedResources()` / `seedPrompts()`.
 */
class ContextProviderRegistry(
    private val sources: List<ContextSource>,
) : McpResourceCatalog, PromptCatalog {

    /**
     * Until the first refresh, the catalog holds only seed entries and version is 1.
     */
    private val _resources = MutableStateFlow(mergeResources(sources.map { it.seedResources() }))
    private val _prompts = MutableStateFlow(mergePrompts(sources.map { it.seedPrompts() }))
    private val _version = MutableStateFlow(1L)

    override val resources: StateFlow<List<ContextResource>> = _resources.asStateFlow()
    override val prompts: StateFlow<List<ContextPrompt>> = _prompts.asStateFlow()
    override val version: StateFlow<Long> = _version.asStateFlow()

    override fun find(uri: String): ContextResource? = _resources.value.firstOrNull { it.answersTo(uri) }

    override fun findPrompt(name: String): ContextPrompt? = _prompts.value.firstOrNull { it.name == name }

    /** Rescan all sources and rebuild the merged catalog. Bumps `version` only on real change. */
    override suspend fun refresh(reason: String) {
        // A failing source falls back to its seed entries.
        val perSourceResources = sources.map { s ->
            runCatching { s.listResources() }.getOrElse { if (it is CancellationException) throw it; s.seedResources() }
        }
        val perSourcePrompts = sources.map { s ->
            runCatching { s.listPrompts() }.getOrElse { if (it is CancellationException) throw it; s.seedPrompts() }
        }
        val nextResources = mergeResources(perSourceResources)
        val nextPrompts = mergePrompts(perSourcePrompts)
        // Compare logical declarations rather than the full entries.
        val changed = nextResources.map { it.declaration() } != _resources.value.map { it.declaration() } ||
            nextPrompts.map { it.declaration() } != _prompts.value.map { it.declaration() }
        // When declarations match, the old lists are kept, so collectors of resources and prompts
        // see no new emission.
        if (changed) {
            _resources.value = nextResources
            _prompts.value = nextPrompts
            // Bumped after both catalogs are set, so a reader reacting to the new version sees the
            // new lists.
            _version.value += 1
        }
    }

    /**
     * Sources are visited by descending priority and the first occurrence wins. A resource whose
     * [ContextResource.uri] OR any of its [ContextResource.aliases] matches an already-seen URI or
     * alias is SKIPPED.
     */
    private fun mergeResources(perSource: List<List<ContextResource>>): List<ContextResource> {
        // sortedByDescending is stable, so sources with equal priority keep their constructor
        // order and the earlier one wins. perSource must be indexed in the same order as sources.
        val order = sources.indices.sortedByDescending { sources[it].priority }
        val out = ArrayList<ContextResource>()
        val seen = HashSet<String>()
        for (i in order) {
            for (r in perSource[i]) {
                // A skipped resource claims none of its keys. If A claims "x" and B (uri "x",
                // alias "y") is dropped, a later C with uri "y" is still kept.
                if (r.uri in seen || r.aliases.any { it in seen }) continue
                seen.add(r.uri)
                seen.addAll(r.aliases)
                out.add(r)
            }
        }
        return out
    }

    private fun mergePrompts(perSource: List<List<ContextPrompt>>): List<ContextPrompt> {
        val order = sources.indices.sortedByDescending { sources[it].priority }
        val out = ArrayList<ContextPrompt>()
        val seen = HashSet<String>()
        for (i in order) {
            for (p in perSource[i]) {
                // add returns false for a name already present, which also drops repeats within a
                // single source.
                if (seen.add(p.name)) out.add(p)
            }
        }
        return out
    }
}

/*
 * Handles marketplace agents and domain packs on the client. It lists remote templates as
 * observable listings, writes a chosen template as a JSON file under the user's home directory,
 * and deletes that file again. Browsing replaces the MarketplaceState in the state flow. Install
 * and uninstall validate, change disk through the injected file system, reload the agent or pack
 * registry, and then recompute installed versions on the listings already in state. The registries
 * decide what counts as installed or builtin, so each disk change here is followed by a registry
 * reload before the state refresh.
 */
package com.seldaro.ai.marketplace

import com.seldaro.ai.agent.AgentDefinition
import com.seldaro.ai.agent.AgentRegistry
import com.seldaro.ai.packs.DomainPackManifest
import com.seldaro.ai.packs.PackRegistry
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.platform.userHomeDirectory
import com.seldaro.compute.feature.template.model.ComputeTemplate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client-side orchestrator for the extensibility marketplace: browses marketplace templates,
 * installs agent/pack payloads into the local discovery paths and uninstalls them again.
 *
 * The on-disk install write is delegated to the injected [fileSystem].
 */
public class MarketplaceService(
    private val agentRegistry: AgentRegistry,
    private val packRegistry: PackRegistry,
    private val fileSystem: com.seldaro.ai.platform.FileSystem,
    private val homeDirectory: () -> String? = { userHomeDirectory() },
    private val listRemote: suspend (kind: String, query: String?) -> Result<List<ComputeTemplate>> =
        ::sdkListMarketplaceTemplates,
    private val installRemote: suspend (templateId: String) -> Result<ComputeTemplate> =
        ::sdkInstallTemplate,
    /**
     * Fires after a pack install or uninstall lands on disk and the pack registry is reloaded.
     */
    private val onPacksChanged: () -> Unit = {},
) {
    // Single snapshot behind state; browse replaces it wholesale, while refreshInstalledState only
    // rewrites installedVersion on the listings it already holds.
    private val _state = MutableStateFlow(MarketplaceState())
    public val state: StateFlow<MarketplaceState> = _state.asStateFlow()

    // Shared parser for payloads in browse and install; ignoreUnknownKeys keeps extra top-level
    // fields, such as the provenance key, from failing decoding into AgentDefinition or
    // DomainPackManifest.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Browse marketplace packages of [kind]. A request failure becomes a clean `error`
     * state (empty shelf), never a crash or placeholder data.
     */
    public suspend fun browse(kind: MarketplaceKind, query: String? = null) {
        // Earlier listings stay visible while loading; only isLoading, error and kind change until
        // the remote result arrives.
        _state.value = _state.value.copy(isLoading = true, error = null, kind = kind)
        // A blank query such as "  " is sent as null, meaning no query.
        val result = listRemote(kind.wire, query?.takeIf { it.isNotBlank() })
        // Both branches build a new MarketplaceState from defaults, and on success any returned
        // template whose kind differs from the requested wire kind is dropped before projection.
        result.fold(
            onSuccess = { packages ->
                val listings = packages
                    .filter { it.kind == kind.wire }
                    .map { toListing(it, kind) }
                _state.value = MarketplaceState(
                    isLoading = false,
                    listings = listings,
                    kind = kind,
                )
            },
            onFailure = { cause ->
                Logger.w("MarketplaceService", "browse(${kind.wire}) failed: ${cause.message}")
                _state.value = MarketplaceState(
                    isLoading = false,
                    error = "Marketplace is unavailable right now — ${cause.message ?: "the server may not support it yet."}",
                    listings = emptyList(),
                    kind = kind,
                )
            },
        )
    }

    /**
     * Install [template] into the local discovery paths, in order:
     * 1. fetch the full template (`installRemote`) if the listing omitted the payload;
     * 2. validate the payload locally;
     * 3. report the install to the backend (best-effort) unless step 1 already did;
     * 4. write `~/.seldaro/{agents,packs}/<id>.json` and reload the matching registry.
     * Validation failures never write anything.
     */
    public suspend fun install(template: ComputeTemplate): Result<String> {
        // Fetching the payload through the install call already counts as the install report.
        var fetchedRemotely = false
        // effective is the template whose payload is validated and written; it starts as the
        // listing passed in.
        var effective = template
        if (template.payloadJson.isNullOrBlank()) {
            fetchedRemotely = true
            // If the remote call fails, getOrNull gives null and the payload-less listing is kept,
            // so it fails later as PayloadMissing; fetchedRemotely stays true, so no second report
            // is sent.
            effective = installRemote(template.templateId).getOrNull() ?: template
        }
        // Kind comes from the effective template, not from the browsed shelf; any other wire
        // string fails as PayloadInvalid before the payload is inspected.
        val kind = when (effective.kind) {
            MarketplaceKind.Agent.wire -> MarketplaceKind.Agent
            MarketplaceKind.Pack.wire -> MarketplaceKind.Pack
            else -> return Result.failure(
                MarketplaceInstallException.PayloadInvalid(
                    effective.templateId,
                    "kind '${effective.kind}' is not installable here",
                ),
            )
        }
        val raw = effective.payloadJson
        // Checked again because the remote fetch can also come back without a payload.
        if (raw.isNullOrBlank()) {
            return Result.failure(MarketplaceInstallException.PayloadMissing(effective.templateId))
        }
        // Two failure paths: a parse exception becomes PayloadInvalid with the parser's message,
        // while valid JSON that is not an object, such as an array, makes the cast null and hits
        // the elvis branch.
        val obj = try {
            json.parseToJsonElement(raw) as? JsonObject
        } catch (e: Exception) {
            return Result.failure(
                MarketplaceInstallException.PayloadInvalid(effective.templateId, e.message ?: "unparseable JSON"),
            )
        } ?: return Result.failure(
            MarketplaceInstallException.PayloadInvalid(effective.templateId, "payload is not a JSON object"),
        )

        // Local schema + tool-namespace + builtin-shadowing validation.
        val id: String
        // id and version are assigned once in each branch and every other path returns early, so
        // both are definitely set after the when.
        val version: String
        when (kind) {
            MarketplaceKind.Agent -> {
                val def = try {
                    // Decoding the full definition checks the schema; a missing required field
                    // throws and becomes PayloadInvalid.
                    json.decodeFromJsonElement(AgentDefinition.serializer(), obj)
                } catch (e: Exception) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            e.message ?: "not a valid agent definition",
                        ),
                    )
                }
                // Checked after decoding because an empty string still decodes as a valid String
                // field.
                if (def.id.isBlank() || def.displayName.isBlank() || def.systemPrompt.isBlank()) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            "id/displayName/systemPrompt must be non-blank",
                        ),
                    )
                }
                // The id becomes the file name <id>.json, so a separator would place the file
                // outside the install directory.
                if (!isPlainFileName(def.id)) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            "id must not contain path separators",
                        ),
                    )
                }
                // Only builtin ids are rejected; an id matching an installed non-builtin agent
                // passes and is written to the same <id>.json path again.
                if (agentRegistry.list().any { it.isBuiltin && it.id == def.id }) {
                    return Result.failure(MarketplaceInstallException.BuiltinCollision(def.id))
                }
                id = def.id
                version = def.version
            }
            MarketplaceKind.Pack -> {
                val manifest = try {
                    json.decodeFromJsonElement(DomainPackManifest.serializer(), obj)
                } catch (e: Exception) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            e.message ?: "not a valid pack manifest",
                        ),
                    )
                }
                // Packs have no systemPrompt, so only id and displayName are required.
                if (manifest.id.isBlank() || manifest.displayName.isBlank()) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            "id/displayName must be non-blank",
                        ),
                    )
                }
                if (!isPlainFileName(manifest.id)) {
                    return Result.failure(
                        MarketplaceInstallException.PayloadInvalid(
                            effective.templateId,
                            "id must not contain path separators",
                        ),
                    )
                }
                // Every pack tool must live in the pack's own domain namespace.
                val prefix = manifest.domain + "_"
                // Example: domain "geo" gives prefix "geo_", so "geo_lookup" passes while "lookup"
                // and "geography" are rogue and the whole install is refused with their names.
                val rogue = manifest.tools.filterNot { it.name.startsWith(prefix) }
                if (rogue.isNotEmpty()) {
                    return Result.failure(
                        MarketplaceInstallException.PackNamespaceViolation(manifest.id, rogue.map { it.name }),
                    )
                }
                // Same builtin rule as for agents, checked against the pack registry.
                if (packRegistry.list().any { it.isBuiltin && it.id == manifest.id }) {
                    return Result.failure(MarketplaceInstallException.BuiltinCollision(manifest.id))
                }
                id = manifest.id
                version = manifest.version
            }
        }

        // All validation runs before this, so an invalid payload is reported even where no home
        // directory is available.
        val home = homeDirectory()
            ?: return Result.failure(MarketplaceInstallException.UnsupportedPlatform())

        val targetDir = installDir(home, kind)
        // A false result from createDirectories is reported as UnsupportedPlatform rather than
        // WriteFailed.
        if (!fileSystem.createDirectories(targetDir)) {
            return Result.failure(MarketplaceInstallException.UnsupportedPlatform())
        }

        // Best-effort server-side count: a failed report must not block the local install.
        if (!fetchedRemotely) {
            // Only reached when the listing already carried the payload; the Result is used only
            // for a warning and never stops the install.
            installRemote(effective.templateId).onFailure { cause ->
                Logger.w("MarketplaceService", "Install count not reported for ${effective.templateId}: ${cause.message}")
            }
        }

        // Provenance is attached to the installed file under a reserved top-level key.
        val provenance = buildJsonObject {
            put("templateId", effective.templateId)
            put("version", version)
            // publishedAt falls back to updatedAt; if both are null the key holds JSON null.
            put("installedAt", effective.publishedAt ?: effective.updatedAt)
            put("source", "marketplace")
        }
        // Map plus pair replaces any _provenance key already present in the payload with this one.
        val fileContent = JsonObject(obj + (PROVENANCE_KEY to provenance)).toString()

        // Example: home "/home/u" and agent id "planner" give
        // "/home/u/.seldaro/agents/planner.json".
        val file = "$targetDir/$id.json"
        try {
            // A thrown write error returns WriteFailed before any registry reload or state
            // refresh.
            fileSystem.writeFile(file, fileContent)
        } catch (e: Exception) {
            return Result.failure(
                MarketplaceInstallException.WriteFailed(file, e.message ?: "write failed"),
            )
        }
        // The reload lets the registry see the new file; onPacksChanged runs only for packs and
        // only after their reload.
        when (kind) {
            MarketplaceKind.Agent -> agentRegistry.reload()
            MarketplaceKind.Pack -> {
                packRegistry.reload()
                onPacksChanged()
            }
        }
        Logger.i("MarketplaceService", "Installed ${kind.wire} '$id' ($version) from template ${effective.templateId}")
        // Runs after the reload, so installedVersions reads the updated registries.
        refreshInstalledState()
        return Result.success(id)
    }

    /**
     * Uninstall an installed (non-builtin) package — removes the on-disk file; a shipped builtin
     * can never be deleted.
     */
    public suspend fun uninstall(id: String, kind: MarketplaceKind): Result<Unit> {
        // Null when the registry does not know the id; deletion is still attempted in that case.
        val builtin = when (kind) {
            MarketplaceKind.Agent -> agentRegistry.get(id)?.isBuiltin
            MarketplaceKind.Pack -> packRegistry.get(id)?.isBuiltin
        }
        // Only an explicit true blocks; unknown ids fall through.
        if (builtin == true) {
            return Result.failure(MarketplaceInstallException.BuiltinCollision(id))
        }
        val home = homeDirectory()
            ?: return Result.failure(MarketplaceInstallException.UnsupportedPlatform())
        // The path is built first so that both failure messages below can name it.
        val file = "${installDir(home, kind)}/$id.json"
        // Ids with separators or exactly "." or ".." get the same "no installed file" failure as a
        // missing file.
        if (!isPlainFileName(id)) {
            return Result.failure(MarketplaceInstallException.WriteFailed(file, "no installed file for '$id'"))
        }
        try {
            // A false result means nothing was there to delete and is reported as WriteFailed.
            if (!fileSystem.deleteFile(file)) {
                return Result.failure(MarketplaceInstallException.WriteFailed(file, "no installed file for '$id'"))
            }
        } catch (e: Exception) {
            return Result.failure(MarketplaceInstallException.WriteFailed(file, e.message ?: "delete failed"))
        }
        // Same reload-then-callback order as install, so listeners see the pack registry without
        // the removed pack.
        when (kind) {
            MarketplaceKind.Agent -> agentRegistry.reload()
            MarketplaceKind.Pack -> {
                packRegistry.reload()
                onPacksChanged()
            }
        }
        Logger.i("MarketplaceService", "Uninstalled ${kind.wire} '$id'")
        refreshInstalledState()
        return Result.success(Unit)
    }

    /** Installed (non-builtin) versions by id. */
    public fun installedVersions(kind: MarketplaceKind): Map<String, String> = when (kind) {
        // associate keeps the last entry if two non-builtin entries share an id.
        MarketplaceKind.Agent -> agentRegistry.list().filterNot { it.isBuiltin }.associate { it.id to it.version }
        MarketplaceKind.Pack -> packRegistry.list().filterNot { it.isBuiltin }.associate { it.id to it.version }
    }

    // Example: "a/b", "a\b", "." and ".." are rejected, but "..foo" passes because only the exact
    // dot names are excluded.
    private fun isPlainFileName(id: String): Boolean =
        id.none { it == '/' || it == '\\' || it == '\u0000' } && id != "." && id != ".."

    // Paths are joined with '/' on every platform; home comes from the injected homeDirectory.
    private fun installDir(home: String, kind: MarketplaceKind): String = when (kind) {
        MarketplaceKind.Agent -> "$home/.seldaro/agents"
        MarketplaceKind.Pack -> "$home/.seldaro/packs"
    }

    /** Project a template into a [MarketplaceListing], parsing `payloadJson` leniently. */
    private fun toListing(template: ComputeTemplate, kind: MarketplaceKind): MarketplaceListing {
        val raw = template.payloadJson
        // A missing payload yields a listing with payloadError instead of throwing, so one bad
        // template does not empty the shelf.
        if (raw.isNullOrBlank()) {
            return MarketplaceListing(
                template = template, kind = kind,
                payloadError = "No payload published",
            )
        }
        return try {
            when (kind) {
                MarketplaceKind.Agent -> {
                    // Listings only decode; the blank-field, path and namespace checks run only in
                    // install.
                    val agent = json.decodeFromString(AgentDefinition.serializer(), raw)
                    // Null when this payload id is not installed as a non-builtin entry.
                    val installed = installedVersions(kind)[agent.id]
                    // collidesWithBuiltin flags in advance what install would reject with
                    // BuiltinCollision.
                    MarketplaceListing(
                        template = template, kind = kind, payloadId = agent.id, payloadVersion = agent.version,
                        agentDefinition = agent,
                        installedVersion = installed,
                        collidesWithBuiltin = agentRegistry.list().any { it.isBuiltin && it.id == agent.id },
                    )
                }
                MarketplaceKind.Pack -> {
                    val pack = json.decodeFromString(DomainPackManifest.serializer(), raw)
                    val installed = installedVersions(kind)[pack.id]
                    MarketplaceListing(
                        template = template, kind = kind, payloadId = pack.id, payloadVersion = pack.version,
                        packManifest = pack,
                        installedVersion = installed,
                        collidesWithBuiltin = packRegistry.list().any { it.isBuiltin && it.id == pack.id },
                    )
                }
            }
        } catch (e: Exception) {
            // Any decode exception is logged and turned into a listing that has only payloadError
            // set.
            Logger.w("MarketplaceService", "Unparseable ${kind.wire} payload on template ${template.templateId}: ${e.message}")
            MarketplaceListing(
                template = template, kind = kind,
                payloadError = e.message ?: "Unparseable payload",
            )
        }
    }

    private fun refreshInstalledState() {
        // Re-project the current listing set against the registries' updated view — the same
        // derivation browse() does, without refetching.
        val s = _state.value
        // Nothing to recompute when the shelf is empty, for example when install runs before any
        // browse.
        if (s.listings.isEmpty()) return
        // Uses the kind of the listings on the current shelf, not the kind that was just installed
        // or removed.
        val kind = s.kind
        val installed = installedVersions(kind)
        val refreshed = s.listings.map { listing ->
            val id = listing.payloadId
            // Listings without a payloadId, meaning payload errors, get a null installedVersion.
            listing.copy(installedVersion = id?.let { installed[it] })
        }
        _state.value = s.copy(listings = refreshed)
    }

    // PROVENANCE_KEY is the top-level field that install merges into every written file.
    public companion object {
        /** Reserved key the marketplace stores provenance under in installed files. */
        public const val PROVENANCE_KEY: String = "_provenance"
    }
}

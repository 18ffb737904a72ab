package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.platform.Logger

/**
 * Metadata and pull-through for models Ollama itself manages.
 *
 * Ollama keeps its own library, so this adapter only does two things:
 * it *constructs a catalog row* around a model that is already present, and
 * it *asks the daemon to pull* one that is not.
 *
 * Everything else is refused:
 *
 *  - [resolve] cannot produce a [ResolvedDownload], because there is no file
 *    here for the app's installer to download or verify.
 *  - [crossCheckPin] keeps the interface's default.
 *
 * @param provider         The Ollama provider, already pointed at a daemon.
 * @param canReachLocalDaemon Whether a daemon can be expected on this device;
 *                         when false the source reports itself unavailable.
 */
class OllamaRegistrySource(
    private val provider: OllamaProvider,
    private val canReachLocalDaemon: Boolean,
) : ManagedModelSource {

    override val id: String = ID
    override val displayName: String = "Ollama"
    override val managerName: String = "Ollama"

    override suspend fun isAvailable(): Boolean {
        if (!canReachLocalDaemon) return false
        // Any failure while probing the daemon counts as unavailable rather than propagating.
        return runCatching { provider.isAvailable() }.getOrDefault(false)
    }

    /**
     * The local library, as catalog rows.
     *
     * The whole library is listed on the first page (0); later pages are
     * empty, and so is any task other than chat.
     *
     * The query matches against model names. If the query looks like a
     * reference and the library does not have it, the reference itself is
     * offered as a pull-through row that says nothing is downloaded yet.
     */
    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        // Only page 0 carries rows, so a pager stops after one request.
        if (page > 0) return emptyList()
        if (task != null && task != ModelTask.CHAT) return emptyList()

        val installed = runCatching { provider.listModels() }
            .getOrElse { e ->
                Logger.w(TAG, "listing the Ollama library failed: ${e.message}")
                // This returns from search itself, so a failed listing yields no rows rather than
                // an error.
                return emptyList()
            }

        val needle = query.trim()
        // An empty or blank query matches every installed model.
        val matched = installed.filter { model ->
            needle.isEmpty() || model.name.contains(needle, ignoreCase = true)
        }
        val rows = matched.map { model ->
            installedEntry(
                reference = model.name,
                contextWindow = model.contextWindow ?: 0,
                supportsTools = model.supportsTools,
            )
        }

        if (needle.isNotEmpty() && needle.looksLikeReference()) {
            // Both sides are normalized, so "Llama3" and "llama3:latest" count as the same model,
            // and a query already in the library is not offered twice.
            val already = installed.any { normalize(it.name) == normalize(needle) }
            if (!already) {
                // The pull-through row goes after the installed rows, with no context window and
                // no tool support, since nothing is known until the daemon has it.
                return rows + installedEntry(reference = needle, contextWindow = 0, supportsTools = false, installed = false)
            }
        }
        return rows
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult =
        ModelResolveResult.Unsupported(
            "$managerName stores this model in its own library. Brightwell AI's installer only writes " +
                "to its own models directory, so there is nothing here for it to download or verify — " +
                "pull it with $managerName instead.",
        )

    override suspend fun inspect(entry: ModelCatalogEntry): ManagedInspection {
        val reference = referenceOf(entry) ?: return ManagedInspection(false, disclosure = DISCLOSURE)
        val present = runCatching {
            provider.listModels().any { normalize(it.name) == normalize(reference) }
        }.getOrDefault(false)
        return ManagedInspection(alreadyPresent = present, disclosure = DISCLOSURE)
    }

    override suspend fun pull(entry: ModelCatalogEntry, onProgress: (String) -> Unit): ManagedPullResult {
        val reference = referenceOf(entry)
            ?: return ManagedPullResult.Failed("'${entry.displayName}' carries no Ollama model reference to pull.")

        val completed = runCatching {
            provider.pullModel(reference, onProgress)
        }.getOrElse { e ->
            Logger.w(TAG, "ollama pull of $reference failed: ${e.message}")
            // A thrown error means the daemon was not reached; a false return is handled below as
            // a pull the daemon did not complete.
            return ManagedPullResult.Failed("Ollama could not be reached: ${e.message}")
        }

        return if (completed) {
            ManagedPullResult.Succeeded
        } else {
            ManagedPullResult.Failed(
                "Ollama did not report a successful pull of '$reference'. It may not exist in the " +
                    "registry, or the daemon stopped — check `ollama pull $reference` in a terminal.",
            )
        }
    }

    private fun installedEntry(
        reference: String,
        contextWindow: Int,
        supportsTools: Boolean,
        installed: Boolean = true,
    ): ModelCatalogEntry {
        val caveat = if (installed) {
            "In your Ollama library. Served through the Ollama provider, not the Brightwell engine."
        } else {
            "Not in your Ollama library. Ollama will fetch it from its registry when you pull; " +
                "Brightwell AI cannot confirm it exists first."
        }
        return ModelCatalogEntry(
            ID_PREFIX + reference,
            reference,
            caveat,
            reference.substringBefore(':').substringAfterLast('/'),
            ModelTask.CHAT,
            0L,
            "",
            emptyList(),
            ModelCatalogCapabilities(
                chat = true,
                code = false,
                toolUse = supportsTools,
                contextWindowTokens = contextWindow,
            ),
            ModelHardwareTier.CpuOnly,
            0.0,
            false,
            false,
            sourceId = ID,
            license = ModelLicense.UNKNOWN,
            sourceUrl = LIBRARY_BASE + reference.substringBefore(':'),
        )
    }

    /** Recovers the reference from the row's id. */
    private fun referenceOf(entry: ModelCatalogEntry): String? {
        val id = entry.id
        if (!id.startsWith(ID_PREFIX)) return null
        val reference = id.removePrefix(ID_PREFIX)
        // A null result, when the id lacks the prefix or the rest is not a reference, makes
        // inspect report absent and pull fail without contacting the daemon.
        return reference.takeIf { it.isNotBlank() && it.looksLikeReference() }
    }

    /** An untagged reference means `:latest`; comparison ignores case. */
    private fun normalize(reference: String): String =
        if (':' in reference) reference.lowercase() else "${reference.lowercase()}:latest"

    /**
     * The whole string must match, so a reference with spaces or a second slash is rejected.
     */
    private fun String.looksLikeReference(): Boolean = matches(REFERENCE)

    companion object {
        const val ID = "ollama"
        private const val TAG = "OllamaRegistrySource"
        private const val ID_PREFIX = "ollama:"
        private const val LIBRARY_BASE = "https://ollama.com/library/"

        private const val DISCLOSURE =
            "Ollama downloads and stores these weights itself. Brightwell AI does not verify their " +
                "checksum, does not know their licence, and does not manage the file — the model " +
                "runs through the Ollama provider, not the Brightwell engine."

        /** `name`, `namespace/name` and `name:tag`, with dots, dashes and underscores allowed after the first character. */
        private val REFERENCE = Regex("""[a-zA-Z0-9][a-zA-Z0-9._-]*(/[a-zA-Z0-9][a-zA-Z0-9._-]*)?(:[a-zA-Z0-9._-]+)?""")
    }
}

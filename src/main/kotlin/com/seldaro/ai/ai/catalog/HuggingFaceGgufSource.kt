package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads a GGUF repository's **live file list** from HuggingFace.
 *
 * ### Provenance rules
 *
 * * the pin is resolved against the **commit SHA** returned by the model
 *   card, not against a moving ref, so a repository rewritten later cannot
 *   change what is installed;
 * * only files from the repository's own LFS manifest are offered, and each
 *   arrives with a SHA-256 published there;
 * * NSFW-tagged repositories are excluded in both the search path and the
 *   single-entry path.
 */
open class HuggingFaceGgufSource(
    private val httpClient: HttpClient,
    /** Surface `not-for-all-audiences` repositories. Defaults off. */
    private val allowNotForAllAudiences: Boolean = false,
    /** Reported by [isAvailable]. */
    private val engineAvailable: Boolean = true,
) : ModelSource {
    override val id: String = "huggingface"
    override val displayName: String = "HuggingFace"
    override suspend fun isAvailable(): Boolean = engineAvailable

    private val json = Json { ignoreUnknownKeys = true }

    // A client that never follows redirects. The pin cross-check reads the
    // *first* response's `x-linked-etag` (the blob's SHA-256).
    private val noRedirect by lazy { httpClient.config { followRedirects = false } }

    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> =
        searchInternal(query, page, author = null)

    /**
     * Rows of a single author's listing.
     *
     * `query` narrows inside that author; `page` is zero-based.
     */
    suspend fun searchScoped(
        author: String,
        query: String = "",
        task: ModelTask? = null,
        page: Int = 0,
    ): List<ModelCatalogEntry> {
        // Surrounding spaces and slashes are stripped, e.g. " /owner/ " → "owner". A blank author
        // returns no rows rather than falling back to an unscoped search.
        val scope = author.trim().trim('/')
        if (scope.isEmpty()) return emptyList()
        return searchInternal(query, page, author = scope)
    }

    private suspend fun searchInternal(
        query: String,
        page: Int,
        author: String?,
    ): List<ModelCatalogEntry> {
        val q = query.trim()
        val url = buildString {
            append(API).append("/models?filter=gguf&limit=")
                .append(PAGE_SIZE)
                .append("&sort=downloads&direction=-1&skip=")
                .append(page * PAGE_SIZE)
            if (q.isNotEmpty()) {
                // URLEncoder form-encodes, so a space becomes '+'.
                append("&search=").append(encodeQuery(q))
            }
            if (author != null) {
                append("&author=").append(encodeQuery(author))
            }
        }
        // Network errors, non-2xx statuses and bad bodies all collapse to an empty list. Callers
        // cannot tell a failure from "no results".
        val response = runCatching { httpClient.get(url) }.getOrElse { error ->
            Logger.w(TAG, "search failed: ${error.message}")
            return emptyList()
        }
        if (!response.status.isSuccess()) {
            Logger.w(TAG, "search returned ${response.status.value}")
            return emptyList()
        }
        val text = runCatching { response.bodyAsText() }.getOrElse { return emptyList() }
        val rows = runCatching { json.parseToJsonElement(text).jsonArray }.getOrNull()
            ?: return emptyList()

        return rows.mapNotNull { row ->
            val obj = runCatching { row.jsonObject }.getOrNull() ?: return@mapNotNull null
            val repo = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Rows marked disabled are dropped from listings.
            if (obj["disabled"]?.jsonPrimitive?.booleanOrNull == true) return@mapNotNull null
            if (!allowNotForAllAudiences && HuggingFaceGgufSource.NSFW_TAG in tags(obj)) {
                return@mapNotNull null
            }
            // A missing download count becomes 0, and the display name then omits the count.
            val downloads = obj["downloads"]?.jsonPrimitive?.longOrNull ?: 0L
            searchRow(repo, downloads)
        }
    }

    private fun searchRow(repo: String, downloads: Long): ModelCatalogEntry {
        // The last path segment becomes the family and the first the description (the publisher):
        // "owner/Some-GGUF" → family "Some-GGUF", description "owner".
        val file = repo.substringAfterLast('/')
        return ModelCatalogEntry(
            id = ModelInstallId.forHuggingFace(repo),
            family = file,
            displayName = "HuggingFace · $repo" +
                if (downloads > 0) " · ${downloads.compact()} downloads" else "",
            description = repo.substringBefore('/'),
            task = ModelTask.CHAT,
            sizeBytes = 0L, // unknown until a file is chosen
            sha256 = "",    // resolved per-file
            downloadUrls = emptyList(),
            capabilities = ModelCatalogCapabilities(
                chat = true,
                code = false,
                toolUse = true,
                contextWindowTokens = 0,
            ),
            // Unknowable until a file is chosen.
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 0.0,
            isDefault = false,
            inTinyStack = false,
            sourceId = id,
            license = ModelLicense.UNKNOWN,
            sourceUrl = "$REPO_BASE$repo",
        )
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        // This accepts only "owner/name", with exactly one slash after the base and its
        // surrounding slashes are trimmed. sourceUrl is rebuilt from this normalised form.
        val repo = entry.sourceUrl
            ?.removePrefix(REPO_BASE)?.trim('/')
            ?.takeIf { it.isNotBlank() && '/' in it && it.count { ch -> ch == '/' } == 1 }
            ?: return ModelResolveResult.Unsupported("'${entry.id}' has no HuggingFace repo URL to resolve against.")
        val sourceUrl = "$REPO_BASE$repo"

        // ---- the model card: gate, licence, and the commit to pin to ----
        val card = runCatching { httpClient.get("$API/models/$repo") }
            .getOrElse { return ModelResolveResult.Failed("Could not reach HuggingFace: ${it.message}") }
        // This runs before the status check so that a 401/403 becomes Gated or a refusal instead
        // of the generic status failure.
        gateOf(card, sourceUrl)?.let { return it }
        val cardJson = card.takeIf { it.status.isSuccess() }
            ?.let { runCatching { json.parseToJsonElement(it.bodyAsText()).jsonObject }.getOrNull() }
        // A 2xx card with an unparsable body gets past this check with a null cardJson. It then
        // fails at the commit lookup below, because no SHA can be read from it.
        if (cardJson == null && !card.status.isSuccess()) {
            return ModelResolveResult.Failed("HuggingFace answered ${card.status.value} for $repo.")
        }

        if (cardJson?.get("disabled")?.jsonPrimitive?.booleanOrNull == true) {
            return ModelResolveResult.Unsupported("$repo has been disabled by HuggingFace.")
        }
        if (cardJson?.get("gated")?.isGated() == true) {
            return ModelResolveResult.Gated(
                "This repository is gated — its author requires you to accept terms on " +
                    "HuggingFace before the files are readable.",
                repoUrl = sourceUrl,
            )
        }
        // This is skipped when cardJson is null. That path cannot reach a success anyway, because
        // the commit lookup needs cardJson.
        if (!allowNotForAllAudiences && cardJson != null && HuggingFaceGgufSource.NSFW_TAG in tags(cardJson)) {
            return ModelResolveResult.Unsupported("$repo is tagged $NSFW_TAG.")
        }

        val license = cardJson?.let { licenseOf(it) } ?: ModelLicense.UNKNOWN
        // Anything but a 40-hex commit SHA is a moving reference; weights are
        // only ever pinned to a commit.
        val commit = (cardJson?.get("sha") as? JsonPrimitive)
            ?.contentOrNull?.takeIf(String::isHex40)
            ?: return ModelResolveResult.Failed(
                "HuggingFace published no commit revision for $repo, so its weights cannot be pinned. " +
                    "Seldaro AI will not install from a moving reference.",
            )

        // ---- the tree: what the repository really contains at that commit ----
        val tree = runCatching {
            // The tree is listed at the pinned commit, recursively, so GGUF files in subfolders
            // are included. Their paths keep the folder and go straight into the resolve URL.
            httpClient.get("$API/models/$repo/tree/$commit?recursive=true")
        }.getOrElse { return ModelResolveResult.Failed("Could not read $repo's file list: ${it.message}") }
        gateOf(tree, sourceUrl)?.let { return it }
        if (!tree.status.isSuccess()) {
            return ModelResolveResult.Failed("HuggingFace answered ${tree.status.value} for $repo's tree.")
        }
        val entries = runCatching { json.parseToJsonElement(tree.bodyAsText()).jsonArray }.getOrNull()
            ?: return ModelResolveResult.Failed("Could not parse $repo's file list.")

        val ggufFiles = entries.mapNotNull { el ->
            val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
            val path = o["path"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // The extension match ignores case, so "model.Q4.GGUF" is kept.
            if (!path.endsWith(GGUF_EXT, ignoreCase = true)) return@mapNotNull null
            o
        }
        if (ggufFiles.isEmpty()) {
            return ModelResolveResult.Unsupported("$repo publishes no GGUF weights.")
        }

        // Split shards need every part plus a merge step, so they are not offered.
        val installable = ggufFiles.filterNot { it.path().isSplitShard() }
        if (installable.isEmpty()) {
            return ModelResolveResult.Unsupported(
                "$repo only publishes split-shard GGUF files (…-00001-of-0000N.gguf), which need every " +
                    "part plus a merge step Seldaro AI does not perform.",
            )
        }

        // Candidates end up ordered smallest first. recommendedIndex is an index into this sorted
        // list, not into the tree order.
        val candidates = installable.mapNotNull { o ->
            val path = o.path()
            val lfs = o["lfs"]?.jsonObject
            // An LFS-tracked file's `oid` IS its SHA-256. A GGUF stored in git
            // carries no such hash this catalogue can verify, so it is not
            // offered rather than offered unpinned.
            val sha256 = lfs?.get("oid")?.jsonPrimitive?.contentOrNull?.takeIf(String::isHex64)
                ?: return@mapNotNull null
            // The LFS size is preferred over the git-level size. If neither is present the size is
            // 0, which sorts that file first.
            val size = lfs["size"]?.jsonPrimitive?.longOrNull
                ?: o["size"]?.jsonPrimitive?.longOrNull ?: 0L
            ResolvedDownload(
                modelId = ModelInstallId.forHuggingFace(repo, path),
                // Resolved against the COMMIT, never a branch.
                urls = listOf("$REPO_BASE$repo/resolve/$commit/$path"),
                sizeBytes = size,
                sha256 = sha256,
                license = license,
                filePath = path,
                quantization = quantOf(path),
                minRamGB = estimateMinRamGB(size),
            )
        }.sortedBy { it.sizeBytes }

        if (candidates.isEmpty()) {
            return ModelResolveResult.Unsupported(
                "$repo publishes GGUF weights without an LFS SHA-256. Seldaro AI will not install an artifact it cannot verify.",
            )
        }

        val recommendedIndex = recommendedIndexOf(candidates)

        // Cross-check the recommended pin against the repository's own
        // etag. `DISAGREE` means the publisher is showing two different
        // hashes for the file and it is not installable.
        val chosen = candidates[recommendedIndex]
        // Only the recommended candidate is cross-checked. UNAVAILABLE still returns success, so
        // only an explicit mismatch blocks the result.
        if (crossCheckPin(chosen) == PinCrossCheck.DISAGREE) {
            return ModelResolveResult.Failed(
                "Refusing $repo: HuggingFace publishes two different SHA-256 values for ${chosen.filePath}. " +
                    "The pin cannot be trusted.",
            )
        }

        return ModelResolveResult.success(
            candidates = candidates,
            recommendedIndex = recommendedIndex,
            license = license,
            sourceUrl = sourceUrl,
        )
    }

    /**
     * Ask the repository what it believes the file's SHA-256 is, and compare.
     *
     * A `HEAD` returns `x-linked-etag` for LFS content — the publisher's own
     * declaration, independently of the tree listing. When the two match the
     * pin is attested twice over; when they don't, the publisher is serving
     * two different files and Seldaro AI refuses to invent which is right.
     *
     * UNAVAILABLE is the answer whenever the header is absent: the pin
     * is still the declared one, just without a second opinion.
     */
    override suspend fun crossCheckPin(candidate: ResolvedDownload): PinCrossCheck {
        // Both hashes are lowercased so that a difference only in hex case is not reported as
        // DISAGREE.
        val pinned = candidate.sha256?.lowercase(Locale.ROOT)
            ?: return PinCrossCheck.UNAVAILABLE
        val url = candidate.urls.firstOrNull()
            ?: return PinCrossCheck.UNAVAILABLE

        // The HEAD goes through the non-redirecting client, so the headers read are from the first
        // response, not from wherever the resolve URL redirects.
        val response = runCatching { noRedirect.head(url) }
            .getOrElse {
                Logger.w(TAG, "pin cross-check unreachable for ${candidate.modelId}: ${it.message}")
                return PinCrossCheck.UNAVAILABLE
            }

        // The etag is normalised before comparison: `W/"ABC…"` becomes `abc…`.
        val published = response.headers[LINKED_ETAG_HEADER]
            ?.removePrefix("W/")?.trim('"')?.lowercase(Locale.ROOT)
            // Only a well-formed SHA-256 counts as a second opinion.
            ?.takeIf(String::isHex64)
            ?: return PinCrossCheck.UNAVAILABLE

        return if (published == pinned) PinCrossCheck.AGREE else PinCrossCheck.DISAGREE
    }

    // ---- helpers ----

    // 401/403 either means the repository is gated or access was refused outright.
    private fun gateOf(response: HttpResponse, repoUrl: String): ModelResolveResult? {
        val denied = response.status == HttpStatusCode.Unauthorized ||
            response.status == HttpStatusCode.Forbidden
        if (!denied) return null
        // If the header is absent, code is empty and the denial is reported as a plain refusal,
        // not Gated.
        val code = response.headers[ERROR_CODE_HEADER] ?: ""
        // The prefix match is case-insensitive, so any code beginning "gated" counts.
        return if (code.startsWith("Gated", ignoreCase = true)) {
            ModelResolveResult.Gated(GATED_MESSAGE, repoUrl)
        } else {
            ModelResolveResult.Failed("HuggingFace refused access (${response.status.value}).")
        }
    }

    /**
     * A missing path gives "". Entries reaching this helper were already filtered on having a
     * path.
     */
    private fun JsonObject.path(): String =
        this["path"]?.jsonPrimitive?.contentOrNull ?: ""

    private fun tags(obj: JsonObject): List<String> =
        runCatching {
            // Tags are lowercased, so the NSFW match is case-insensitive. A missing or non-array
            // `tags` field yields an empty list rather than an exception.
            obj["tags"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.lowercase() }
        }.getOrNull() ?: emptyList()

    private fun licenseOf(obj: JsonObject): ModelLicense? {
        val cardData = obj["cardData"]?.jsonObject
        // The card's `cardData.license` takes precedence over the top-level `license` field.
        val slug = cardData?.get("license")?.jsonPrimitive?.contentOrNull
            ?: obj["license"]?.jsonPrimitive?.contentOrNull
        return ModelLicense.fromSlug(slug)
    }

    private fun encodeQuery(q: String): String =
        URLEncoder.encode(q, "UTF-8")

    /**
     * These steps use integer division, so values are truncated, not rounded: 1_999_999 → "1M",
     * 1_500 → "1k", 999 → "999".
     */
    private fun Long.compact(): String = when {
        this >= 1_000_000 -> "${this / 1_000_000}M"
        this >= 1_000     -> "${this / 1_000}k"
        else              -> this.toString()
    }

    private companion object {
        const val TAG = "HuggingFaceGgufSource"
        const val API = "https://huggingface.co/api"
        const val REPO_BASE = "https://huggingface.co/"
        const val PAGE_SIZE = 20
        const val GGUF_EXT = ".gguf"
        /**
         * This must stay lowercase, because tags are lowercased before they are compared with it.
         */
        const val NSFW_TAG = "not-for-all-audiences"
        const val ERROR_CODE_HEADER = "x-error-code"
        const val LINKED_ETAG_HEADER = "x-linked-etag"
        const val GATED_MESSAGE =
            "This repository is gated — its author requires you to accept terms on " +
                "HuggingFace before the files are readable."
    }
}

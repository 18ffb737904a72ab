package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogCapabilities
import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelHardwareTier
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.WeightFormat
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.head
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

/**
 * Any HTTPS URL the publisher points at.
 *
 * Nothing here is curated, so the entry must arrive with the publisher's own SHA-256: that is what tells
 * the intended file from a substituted one.
 *
 * There is no setting that installs an unverified URL.
 */
class DirectUrlSource(
    private val httpClient: HttpClient,
    private val engineAvailable: Boolean = true,
) : ModelSource {

    override val id: String = ID
    override val displayName: String = "Direct URL"
    override suspend fun isAvailable(): Boolean = engineAvailable

    /**
     * The whole query, when it is a URL. Anything else yields no rows rather than an error — a query that
     * is not a URL is not an error, it is text.
     */
    override suspend fun search(query: String, task: ModelTask?, page: Int): List<ModelCatalogEntry> {
        // Only the first page can hold the single row, so any later page is empty and paging
        // stops.
        if (page > 0) return emptyList()
        val request = parseDirectUrl(query) ?: return emptyList()
        // A query with no task filter is offered as a chat model.
        return listOf(row(request, task ?: ModelTask.CHAT))
    }

    override suspend fun resolve(entry: ModelCatalogEntry): ModelResolveResult {
        val url = entry.sourceUrl?.trim().orEmpty()
        if (!url.startsWith(HTTPS_PREFIX) || url.length <= HTTPS_PREFIX.length) {
            // Checked again rather than trusting the caller to have filtered for it: over plain http the
            // weights and checksum both travel unencrypted.
            return ModelResolveResult.Unsupported(
                "Only https:// URLs can be installed. Over plain http the weights — and the checksum you pasted to " +
                    "verify them — can both be substituted in flight.",
            )
        }
        if (WeightFormat.fromUrl(url) != WeightFormat.GGUF) {
            return ModelResolveResult.Unsupported(
                "Seldaro AI installs GGUF weights only. Other formats are either unsupported by the engine or " +
                    "pickle-backed, where loading the file is arbitrary code execution.",
            )
        }
        // Lowercasing lets a hash pasted in upper case match the same value.
        val sha256 = entry.sha256.trim().lowercase()
        if (!sha256.isHex64()) {
            return ModelResolveResult.Unsupported(
                "Paste the publisher's SHA-256 after the URL. Integrity verification is mandatory for every source, " +
                    "and there is no setting that turns it off — without the hash there is no way to tell the intended " +
                    "file from a substituted one.",
            )
        }

        // A HEAD request only to learn the size; a non-success status leaves the size unknown.
        val sizeBytes = try {
            val head = httpClient.head(url)
            // A missing or unparsable Content-Length also gives 0, which stands for an unknown
            // size here.
            if (head.status.isSuccess()) head.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 0L
            else {
                Logger.w(TAG, "HEAD $url answered ${head.status.value}; size unknown")
                0L
            }
        } catch (t: Throwable) {
            // A host that cannot be reached fails the whole resolve, while a non-success HEAD
            // status only leaves the size unknown.
            return ModelResolveResult.Failed("Could not reach the host: ${t.message}")
        }

        return ModelResolveResult.success(
            candidates = listOf(
                ResolvedDownload(
                    modelId = entry.id,
                    urls = listOf(url),
                    sizeBytes = sizeBytes,
                    sha256 = sha256,
                    // The license of an arbitrary URL is not known.
                    license = ModelLicense.UNKNOWN,
                    filePath = fileName(url),
                    quantization = quantOf(fileName(url)),
                    minRamGB = estimateMinRamGB(sizeBytes),
                ),
            ),
            recommendedIndex = 0,
            license = ModelLicense.UNKNOWN,
            sourceUrl = url,
        )
    }

    /**
     * The row carries no size and no downloads; resolve fills those in once the hash and format
     * have been checked.
     */
    private fun row(request: DirectUrlRequest, task: ModelTask): ModelCatalogEntry =
        ModelCatalogEntry(
            id = directUrlInstallId(request.url),
            displayName = fileName(request.url),
            description = buildString {
                append("Direct URL · ")
                append(host(request.url))
                // A row without a hash is still listed, but resolve refuses to install it.
                append(if (request.sha256 != null) " · SHA-256 supplied" else " · no SHA-256 supplied")
            },
            family = host(request.url),
            task = task,
            sizeBytes = 0L,
            sha256 = request.sha256.orEmpty(),
            downloadUrls = emptyList(),
            capabilities = ModelCatalogCapabilities(
                chat = task == ModelTask.CHAT,
                code = false,
                toolUse = false,
                contextWindowTokens = 0,
            ),
            tier = ModelHardwareTier.CpuOnly,
            minRamGB = 0.0,
            isDefault = false,
            inTinyStack = false,
            license = ModelLicense.UNKNOWN,
            sourceUrl = request.url,
            quantizations = listOfNotNull(quantOf(fileName(request.url))),
            sourceId = ID,
        )

    companion object {
        const val ID = "url"

        private const val TAG = "DirectUrlSource"
        private const val HTTPS_PREFIX = "https://"
    }
}

/**
 * The query as a URL, or `null` when it is not one.
 *
 * Whitespace separates the optional checksum so one box holds both. The first token must be the URL:
 * a checksum with no URL in front of it is not silently promoted into one.
 */
fun parseDirectUrl(input: String): DirectUrlRequest? {
    // The blank filter drops the empty tokens that repeated separators would otherwise leave.
    val tokens = input.trim().split(' ', '\t', '\n').filter { it.isNotBlank() }
    val url = tokens.firstOrNull()?.trim() ?: return null
    if (!url.startsWith("https://") || url.length <= "https://".length) return null
    // Only the first 64-hex token after the URL counts; other tokens are ignored, and with none
    // the hash is null.
    val sha256 = tokens.drop(1)
        .map { it.trim().lowercase() }
        .firstOrNull { it.isHex64() }
    return DirectUrlRequest(url, sha256)
}

/** The last path segment, with any query string or fragment cut off first — `…/model.Q4_K_M.gguf?download=true`. */
private fun fileName(url: String): String {
    // The cut happens before the split, so a '/' inside a query string cannot be taken for the
    // last segment. A URL ending in '/' gives an empty name.
    val path = url.substringBefore('?').substringBefore('#')
    return path.substringAfterLast('/')
}

/** The host, for labelling. Not a trust decision — the hash is.  `https://` is always present here. */
private fun host(url: String): String =
    url.substringAfter("://", "").substringBefore('/').substringBefore('?').substringAfterLast('@')

/**
 * A stable install id for this exact URL: the sanitised file stem together with a hash of the whole address.
 */
fun directUrlInstallId(url: String): String {
    // Only the last extension is dropped, so "model.Q4_K_M.gguf" gives "model.Q4_K_M"; a name with
    // no dot is kept whole.
    val stem = fileName(url).substringBeforeLast('.', fileName(url))
    val attempted = buildString {
        for (ch in stem.lowercase()) {
            val clean = when {
                ch in 'a'..'z' || ch in '0'..'9' || ch == '.' || ch == '_' || ch == '-' -> ch
                else -> '-'
            }
            // This collapses runs of '-' and stops the id from starting with '-'.
            if (clean == '-' && (isEmpty() || last() == '-')) continue
            // This stops the id from starting with '.'.
            if (clean == '.' && isEmpty()) continue
            append(clean)
        }
    }.trim('-').take(48)
    // An empty stem is filtered out, so the id becomes "url__" plus the hash, e.g.
    // "url__model.q4_k_m__<8 hex>".
    val attemptedId = listOf("url", attempted, fnv1aHex(url)).filter { it.isNotBlank() }.joinToString("__")
    // Falls back to the hash alone when the sanitised id is not one the engine accepts.
    return if (ModelInstallId.isValid(attemptedId)) attemptedId else "url__${fnv1aHex(url)}"
}

/**
 * FNV-1a, first 8 hex digits. A deterministic disambiguator for the id, not an integrity check — integrity
 * is the SHA-256 the user supplied.
 */
private fun fnv1aHex(input: String): String {
    // This is the 64-bit FNV offset basis written as a signed Long.
    var hash = -3750763034362895579L
    for (byte in input.encodeToByteArray()) {
        // The mask stops sign extension from setting the high bits for bytes at or above 0x80.
        hash = hash xor (byte.toLong() and 0xff)
        // The multiply wraps modulo 2^64, which is what FNV expects.
        hash *= 0x100000001b3L
    }
    // Padding to 16 digits keeps leading zeros, so take(8) always gives the top 32 bits.
    return hash.toULong().toString(16).padStart(16, '0').take(8)
}

package com.seldaro.ai.runtime

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads an artifact ONLY by its pinned SHA-256.
 *
 * This fetcher never decides the transfer is good. Bytes arrive in a sibling
 * `.part` file, the SHA-256 is computed as they arrive, and the file is promoted
 * ONLY if the digest equals the pin. A wrong digest deletes the partial and fails:
 * the pin is then wrong, and there is no escape hatch for that.
 *
 * A dropped connection resumes by `Range:` from the partial, re-hashing the bytes
 * already on disk so the digest still covers the whole file. A server that answers
 * a ranged request from a different offset is detected and the `.part` is discarded.
 *
 * The retry delay is injectable through [backoff].
 */
class VerifiedArtifactFetcher(
    /** URL policy applied to the start URL and to every redirect. */
    private val policy: SchemePolicy = SchemePolicy.HTTPS_ONLY,
    /** Retries AFTER the first attempt; 0 means exactly one try. */
    private val maxRetries: Int = DEFAULT_MAX_RETRIES,
    /** Awaits BEFORE retry number `attempt` (1-based); default is `1s << (attempt - 1)`. */
    private val backoff: suspend (attempt: Int) -> Unit = {
        attempt -> delay(BACKOFF_BASE_MILLIS shl (attempt - 1))
    },
    /** Per-connect ceiling, milliseconds. */
    private val connectTimeoutMillis: Int = 30_000,
    /** Per-read ceiling, milliseconds. */
    private val readTimeoutMillis: Int = 60_000,
    private val userAgent: String = "ExampleAI-Runtime/1",
) {
    /**
     * Download [url] to [dest], which must end with exactly [sha256].
     *
     * Idempotent: when [dest] already exists and hashes to [sha256] it is the
     * answer — nothing is fetched and the result reports the file as already present.
     * A corrupt [dest] is not trusted and not deleted; the delivery lands in a
     * sibling `.part` and replaces it, so a good file is never destroyed before
     * its successor is proven.
     *
     * [headers] are sent to the host of [url] only; a redirect to a different host
     * gets none of them.
     */
    suspend fun fetch(
        url: String,
        sha256: String,
        dest: File,
        progress: FetchProgress? = null,
        headers: Map<String, String> = emptyMap(),
    ): FetchResult {
        // Lowercasing lets an uppercase pin compare equal to toHex output, which is always
        // lowercase.
        val expected = sha256.lowercase()
        // A bad pin throws IllegalArgumentException instead of returning Failed.
        require(SHA256_HEX.matches(expected)) {
            "VerifiedArtifactFetcher: '$sha256' is not a SHA-256 hex digest"
        }

        val start: URL = try {
            URI(url).toURL()
        } catch (e: URISyntaxException) {
            // A malformed URL is a caller/configuration fault: retrying cannot fix it.
            return failed("invalid URL '$url': ${e.message}", retryable = false, attempts = 0)
        } catch (e: MalformedURLException) {
            return failed("invalid URL '$url': ${e.message}", retryable = false, attempts = 0)
        } catch (e: IllegalArgumentException) {
            // URI.toURL throws IllegalArgumentException for a URI that is not absolute.
            return failed("invalid URL '$url': ${e.message}", retryable = false, attempts = 0)
        }

        policy.refusal(start)?.let { why ->
            return failed("refused $url: $why", retryable = false, attempts = 0)
        }

        // Hashing and HTTP calls block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) { fetchVerified(start, url, expected, dest, progress, headers) }
    }

    // ── download ──

    private sealed interface Once {
        class Complete(val sha256: String) : Once

        /** HTTP 416 — discard the partial and start over. */
        object RangeNotSatisfiable : Once

        /**
         * status is null when no HTTP response was received.
         */
        class Transient(val message: String, val status: Int? = null) : Once

        class Fatal(val message: String, val status: Int? = null) : Once
    }

    private suspend fun fetchVerified(
        start: URL,
        url: String,
        expected: String,
        dest: File,
        progress: FetchProgress?,
        headers: Map<String, String>,
    ): FetchResult {
        // Already here and correct → done, so re-running is safe.
        if (dest.isFile && sha256Of(dest) == expected) {
            // An existing good file reports its length twice, zero attempts, and that it was
            // already present.
            return FetchResult.Ok(dest, expected, dest.length(), dest.length(), 0, true)
        }

        // The parent is created so the .part can be opened; if creation fails, that open fails.
        dest.absoluteFile.parentFile?.mkdirs()
        // For example, model.bin is downloaded as model.bin.part beside it.
        val part = File(dest.path + PART_SUFFIX)
        var attempts = 0
        var retries = 0

        while (true) {
            // Cancellation is checked between attempts as well as between read chunks.
            currentCoroutineContext().ensureActive()
            attempts++
            val resumedFrom = if (part.isFile) part.length() else 0L
            when (val once = downloadOnce(start, part, headers, progress)) {
                is Once.Complete -> {
                    if (once.sha256 == expected) {
                        val bytes = part.length()
                        moveIntoPlace(part, dest)
                        return FetchResult.Ok(dest, expected, bytes, resumedFrom, attempts, false)
                    }
                    // A complete download that does not match the pin is deterministic:
                    // no retry can make it match, and the bytes are junk.
                    part.delete()
                    return FetchResult.Failed(
                        code = CODE_INTEGRITY_MISMATCH,
                        message = "SHA-256 of $url is ${once.sha256}, the pin says $expected " +
                            "— the pin is wrong",
                        retryable = false,
                        attempts = attempts,
                        expectedSha256 = expected,
                        actualSha256 = once.sha256,
                    )
                }
                is Once.RangeNotSatisfiable -> {
                    // The partial is as long as — or longer than — the whole file.
                    if (part.isFile && sha256Of(part) == expected) {
                        val bytes = part.length()
                        moveIntoPlace(part, dest)
                        return FetchResult.Ok(dest, expected, bytes, bytes, attempts, false)
                    }
                    part.delete()
                    if (retries >= maxRetries) {
                        return failed("HTTP 416 for $url and the partial file is not the " +
                            "artifact", retryable = false, attempts = attempts,
                            status = HTTP_RANGE_NOT_SATISFIABLE)
                    }
                    // A 416 retry has no backoff, but it still counts against maxRetries.
                    retries++
                }
                is Once.Fatal -> return failed(once.message, retryable = false,
                    attempts = attempts, status = once.status)
                is Once.Transient -> {
                    // With maxRetries 3 there are at most 4 attempts; the 4th transient failure is
                    // returned.
                    if (retries >= maxRetries) {
                        return failed("${once.message} (gave up after $attempts attempts)",
                            retryable = true, attempts = attempts, status = once.status)
                    }
                    // Only transient failures wait. The default backoff waits 1000, 2000 and then
                    // 4000 ms before retries 1 to 3.
                    retries++
                    backoff(retries)
                }
            }
        }
    }

    private suspend fun downloadOnce(
        start: URL,
        part: File,
        headers: Map<String, String>,
        progress: FetchProgress?,
    ): Once {
        val existing = if (part.isFile) part.length() else 0L
        var url = start

        var connection: HttpURLConnection? = null
        try {
            var hops = 0
            while (true) {
                // Caller headers go only to hops whose host equals the start host, ignoring case.
                // The comparison is by host alone.
                val conn = open(url, headers.takeIf { url.host.equals(start.host, ignoreCase = true) }
                    .orEmpty())
                // The offset is fixed for the whole attempt, so every redirect hop asks for the
                // same range.
                if (existing > 0) conn.setRequestProperty("Range", "bytes=$existing-")
                connection = conn

                val status = try {
                    // The request is sent here, so connect, DNS and TLS errors surface as
                    // IOException at this point.
                    conn.responseCode
                } catch (e: IOException) {
                    // No connection is transient by definition: DNS, TLS handshake,
                    // connect timeout. Retrying is the whole point.
                    return Once.Transient("cannot reach ${url.host}: ${e.message}")
                }

                when (status) {
                    in REDIRECT_CODES -> {
                        val location = conn.getHeaderField("Location")
                            ?: return Once.Fatal("HTTP $status without Location from $url", status)
                        // Each hop's connection is closed before the next one opens. The finally
                        // block closes only the last.
                        conn.disconnect()
                        // Ten redirects are followed; the eleventh fails the attempt as fatal.
                        if (++hops > MAX_REDIRECTS) {
                            return Once.Fatal("too many redirects fetching $start", status)
                        }
                        val next = try {
                            // A relative Location resolves against the current hop's URL, not the
                            // start URL.
                            url.toURI().resolve(location).toURL()
                        } catch (e: Exception) {
                            return Once.Fatal("bad redirect Location '$location': ${e.message}", status)
                        }
                        policy.refusal(next)?.let { why ->
                            return Once.Fatal("refused redirect to $next: $why", status)
                        }
                        url = next
                    }

                    // A 200 can answer a ranged request when the server ignores Range. The body is
                    // then the whole file, so the partial is truncated and hashing starts from
                    // zero.
                    200 -> {
                        // The whole body: the partial on disk is overwritten, not appended to.
                        val length = conn.contentLengthLong
                        return receive(conn, part, append = false, fromBytes = 0L,
                            total = if (length >= 0) length else null, progress = progress)
                    }

                    206 -> {
                        val range = ContentRange.parse(conn.getHeaderField("Content-Range"))
                        // Only the start offset is compared with what was requested. A 206 that
                        // begins at any other byte, or has no parsable Content-Range, is never
                        // appended.
                        return if (range != null && range.first == existing) {
                            receive(conn, part, append = true, fromBytes = existing,
                                total = range.total, progress = progress)
                        } else {
                            // The server resumed from somewhere else. Appending would
                            // splice two different byte streams into one "artifact",
                            // and the hash would refuse it anyway — refuse it here,
                            // cheaply, and try again from scratch.
                            part.delete()
                            Once.Transient(
                                "server answered Range bytes=$existing- with '" +
                                    conn.getHeaderField("Content-Range") + "'",
                                status = status,
                            )
                        }
                    }

                    // Whether the partial is the artifact is decided by the caller, which can hash
                    // it.
                    HTTP_RANGE_NOT_SATISFIABLE -> return Once.RangeNotSatisfiable

                    in RETRYABLE_CODES ->
                        return Once.Transient("HTTP $status from ${url.host}", status)

                    else ->
                        return Once.Fatal("HTTP $status fetching $url", status)
                }
            }
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Stream the response body into [part] (appending when resuming) and hash it.
     * When resuming, the bytes already on disk are re-read first, so the digest
     * covers the whole file.
     */
    private suspend fun receive(
        conn: HttpURLConnection,
        part: File,
        append: Boolean,
        fromBytes: Long,
        total: Long?,
        progress: FetchProgress?,
    ): Once {
        val digest = MessageDigest.getInstance("SHA-256")
        // The digest has to cover the whole file, not just this response. So the first fromBytes
        // bytes of the partial are hashed before any new byte is written.
        if (append && fromBytes > 0) {
            // Resuming: hash what is already on disk before believing another byte.
            FileInputStream(part).use { input ->
                val buffer = ByteArray(BUFFER_BYTES)
                var remaining = fromBytes
                while (remaining > 0) {
                    val n = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // If the file ends before fromBytes, hashing stops at its end rather than
                    // looping.
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                    remaining -= n
                }
            }
        }

        var done = fromBytes
        // Starting at -1 means a resume already past 1 MiB reports on its first chunk.
        var lastReported = -1L
        progress?.onProgress(done, total)

        try {
            conn.inputStream.use { input ->
                FileOutputStream(part, append).use { out ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        done += n
                        if (progress != null &&
                            done - lastReported >= PROGRESS_STEP_BYTES
                        ) {
                            progress.onProgress(done, total)
                            lastReported = done
                        }
                    }
                    // The bytes are synced to disk before the digest is trusted and the file is
                    // moved into place.
                    out.fd.sync()
                }
            }
        } catch (e: IOException) {
            // A dropped stream is transient: the .part keeps what arrived.
            return Once.Transient("transfer interrupted at $done bytes: ${e.message}")
        }

        // The body ended. If the server declared a length and the byte count differs,
        // report it with the useful numbers.
        if (total != null && done != total) {
            // The partial keeps the bytes it got, so the next attempt resumes from them with
            // Range. When Content-Range gave "*", total is null and no length check happens.
            return Once.Transient("short transfer: $done of $total bytes")
        }
        // When the length was unknown, the final report uses the byte count as the total.
        progress?.onProgress(done, total ?: done)
        return Once.Complete(digest.digest().toHex())
    }

    private fun open(url: URL, headers: Map<String, String>): HttpURLConnection {
        val conn = url.openConnection() as HttpURLConnection
        // Automatic redirects would skip the policy check on each hop.
        conn.instanceFollowRedirects = false // redirects are re-validated against policy by hand
        conn.connectTimeout = connectTimeoutMillis
        conn.readTimeout = readTimeoutMillis
        conn.useCaches = false
        conn.setRequestProperty("User-Agent", userAgent)
        // No transparent compression: the Content-Length / byte-count arithmetic
        // above assumes identity bytes.
        conn.setRequestProperty("Accept-Encoding", "identity")
        // Caller headers are applied last, so they can replace User-Agent or Accept-Encoding.
        // Range is set after this, so it wins over any caller Range.
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        return conn
    }

    private fun failed(
        message: String,
        retryable: Boolean,
        attempts: Int,
        status: Int? = null,
    ) = FetchResult.Failed(
        code = CODE_DOWNLOAD_FAILED,
        message = message,
        retryable = retryable,
        attempts = attempts,
        httpStatus = status,
    )

    /** A parsed `Content-Range: bytes first-last/total`. */
    private data class ContentRange(val first: Long, val last: Long, val total: Long?) {
        companion object {
            private val PATTERN =
                Regex("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*$", RegexOption.IGNORE_CASE)

            fun parse(value: String?): ContentRange? {
                if (value == null) return null
                val m = PATTERN.matchEntire(value) ?: return null
                val (first, last, total) = m.destructured
                val range = ContentRange(first.toLong(), last.toLong(), total.toLongOrNull())
                // A last byte before the first is a malformed header, not a zero-length body.
                return range.takeIf { it.last >= it.first }
            }
        }
    }

    companion object {
        const val CODE_DOWNLOAD_FAILED = "download_failed"
        const val CODE_INTEGRITY_MISMATCH = "integrity_mismatch"

        const val PART_SUFFIX = ".part"
        const val DEFAULT_MAX_RETRIES = 3
        private const val BACKOFF_BASE_MILLIS = 1_000L
        private const val MAX_REDIRECTS = 10
        private const val BUFFER_BYTES = 64 * 1024
        /**
         * One MiB between progress reports.
         */
        private const val PROGRESS_STEP_BYTES = 1L shl 20

        private const val HTTP_RANGE_NOT_SATISFIABLE = 416

        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        private val RETRYABLE_CODES = setOf(408, 425, 429, 500, 502, 503, 504)
        private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

        /** SHA-256 of [file], lowercase hex. Streams the file instead of loading it whole. */
        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(BUFFER_BYTES)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            return digest.digest().toHex()
        }

        /** Moves the verified `.part` onto [dest], atomically where the file system allows. */
        private fun moveIntoPlace(part: File, dest: File) {
            try {
                // AtomicMoveNotSupportedException is an IOException, so it reaches the plain move
                // below.
                Files.move(
                    part.toPath(), dest.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: IOException) {
                // Fall back to a plain replacing move where an atomic move is not possible.
                Files.move(part.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * Formatter prints a negative Byte as unsigned, so -1 becomes "ff". 32 bytes give 64
         * characters.
         */
        private fun ByteArray.toHex(): String =
            joinToString(separator = "") { "%02x".format(it) }
    }
}

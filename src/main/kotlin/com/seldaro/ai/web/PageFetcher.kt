/*
 * Fetches one http(s) page and returns its status code plus a plain-text rendering of the HTML,
 * cut to a character limit. Before any request, fetch parses the host with hostOf and rejects it
 * through isBlockedHost and resolvesToPrivateAddress. It then sends the request through
 * guardedClient, whose send interceptor repeats both checks on every hop. isBlockedHost judges
 * names, IPv6 forms, dotted quads and numeric IPv4 spellings by reducing each to four octets for
 * isBlockedIpv4. cleanHtml turns the size-capped body into text, and fetch prefixes the URL and
 * status lines.
 */
package com.seldaro.ai.web

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.encodeURLParameter

/**
 * Counts characters of cleaned text, not raw bytes, so it is applied after cleanHtml.
 */
private const val DEFAULT_MAX_CHARS = 50_000

// Safety cap on the downloaded body before stripping.
private const val MAX_BODY_BYTES = 5_000_000L

// Fetches a page and returns BOTH the cleaned text AND the HTTP reachability status for one URL.
class PageFetcher(private val httpClient: HttpClient) {

    // A copy of the client that checks the host of every request it sends, each redirect hop and
    // the final host included, before sending it.
    private val guardedClient: HttpClient = httpClient.config {}.apply {
        // The interceptor is registered on the copy made by config, not on httpClient; a throw
        // here aborts the whole fetch call with PageFetchException.
        plugin(HttpSend).intercept { hop ->
            val hopHost = hop.url.host
            if (isBlockedHost(hopHost)) {
                throw PageFetchException("page_fetch: redirect landed on blocked host: $hopHost")
            }
            if (resolvesToPrivateAddress(hopHost)) {
                throw PageFetchException(
                    "page_fetch: post-redirect host $hopHost resolves to a private/loopback address",
                )
            }
            // Reached only when both host checks pass, so a blocked hop is never sent.
            execute(hop)
        }
    }

    // Returns the page text with a leading "Status: NNN" line. A non-2xx or oversized response, or a
    // redirect to a blocked host, throws PageFetchException; an up-front refusal throws IllegalArgumentException.
    suspend fun fetch(url: String, maxChars: Int = DEFAULT_MAX_CHARS): String {
        require(url.startsWith("http://") || url.startsWith("https://")) {
            "page_fetch only supports http(s) URLs; got: $url"
        }

        // hostOf gives null when there is no "://" or the host is blank.
        val initialHost = hostOf(url) ?: throw IllegalArgumentException(
            "page_fetch: could not parse host from URL: $url",
        )
        require(!isBlockedHost(initialHost)) {
            "page_fetch: refusing to fetch private/loopback/link-local host: $initialHost"
        }
        require(!resolvesToPrivateAddress(initialHost)) {
            "page_fetch: host $initialHost resolves to a private/loopback address"
        }

        // The original URL is passed both raw and URL-encoded; the request goes to whatever
        // address proxiedFetchUrl builds from them.
        val requestUrl = proxiedFetchUrl(url, url.encodeURLParameter())

        val request = HttpRequestBuilder().apply {
            url(requestUrl)
            header(
                HttpHeaders.UserAgent,
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 13_6) AppleWebKit/605.1.15 " +
                    "(KHTML, like Gecko) Version/16.6 Safari/605.1.15",
            )
            header(HttpHeaders.Accept, "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            header(HttpHeaders.AcceptLanguage, "en-US,en;q=0.9")
            method = HttpMethod.Get
        }

        // Sending through guardedClient rather than httpClient is what makes the per-hop host
        // checks run.
        val response: HttpResponse = HttpStatement(request, guardedClient).execute()

        if (!isFetchable(response.status)) {
            throw PageFetchException("HTTP ${response.status.value} fetching $url")
        }

        val declaredLength = response.contentLength()
        // A missing Content-Length skips this check; the length cap on the decoded text below
        // still applies.
        if (declaredLength != null && declaredLength > MAX_BODY_BYTES) {
            throw PageFetchException("page_fetch: response too large ($declaredLength bytes) for $url")
        }

        var raw = response.bodyAsText()
        if (raw.length > MAX_BODY_BYTES) raw = raw.substring(0, MAX_BODY_BYTES.toInt())

        val cleaned = cleanHtml(raw)
        // With maxChars 50000 and 60000 cleaned chars, the first 50000 are kept and the marker is
        // appended, so the result slightly exceeds maxChars.
        val bounded = if (cleaned.length > maxChars) {
            cleaned.substring(0, maxChars) + "\n\n…[truncated to $maxChars chars]"
        } else cleaned

        // Lead with the status line.
        return "URL: $url\nStatus: ${response.status.value}\n\n$bounded"
    }

    // Regex HTML -> readable text. Not a full parser.
    internal fun cleanHtml(html: String): String {
        var s = html
        // Script, style and comment blocks are removed whole before the generic tag strip, which
        // would otherwise leave their contents behind as text.
        s = s.replace(Regex("<script\\b[^>]*>[\\s\\S]*?</script>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<style\\b[^>]*>[\\s\\S]*?</style>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<!--[\\s\\S]*?-->"), " ")
        // Page chrome blocks too.
        s = s.replace(Regex("<nav\\b[^>]*>[\\s\\S]*?</nav>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<header\\b[^>]*>[\\s\\S]*?</header>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<footer\\b[^>]*>[\\s\\S]*?</footer>", RegexOption.IGNORE_CASE), " ")
        s = s.replace(Regex("<aside\\b[^>]*>[\\s\\S]*?</aside>", RegexOption.IGNORE_CASE), " ")
        // Any tag left, with its attributes, becomes a space so that words on either side stay
        // apart.
        s = s.replace(Regex("<[^>]+>"), " ")

        // Entities are decoded only after tags are gone, so encoded text like "&lt;b&gt;" survives
        // as literal text instead of being stripped.
        s = decodeHtmlEntities(s)

        // Only spaces and tabs collapse here; newlines are kept so paragraph breaks survive.
        s = s.replace(Regex("[ \\t]+"), " ")
        // Runs of blank lines become one, e.g. "a\n \n\nb" becomes "a\n\nb".
        s = s.replace(Regex("\\n\\s*\\n+"), "\n\n")
        return s.trim()
    }

    // Treat only 2xx as usable.
    private fun isFetchable(status: HttpStatusCode): Boolean = status.value in 200..299

    // --- SSRF guard ------------------------------------------------------------------------
    // Pure string checks on the parsed URL pieces; no network lookups here.

    internal fun hostOf(rawUrl: String): String? {
        // Without "://" this yields "" and the method returns null.
        val afterScheme = rawUrl.substringAfter("://", missingDelimiterValue = "")
        if (afterScheme.isEmpty()) return null
        var authority = afterScheme.substringBefore('/').substringBefore('?').substringBefore('#')
        authority = authority.substringAfterLast('@') // strip userinfo
        val host = if (authority.startsWith("[")) {
            authority.substringAfter('[').substringBefore(']')
        } else {
            authority.substringBefore(':')
        }
        val lower = host.lowercase()
        return lower.takeIf { it.isNotBlank() }
    }

    // true if the host is loopback / link-local / RFC1918 (incl. IPv6 equivalents) / non-public quad-dotted IP.
    internal fun isBlockedHost(rawHost: String): Boolean {
        // Trailing dots are dropped so "localhost." matches the same rules as "localhost".
        val h = rawHost.lowercase().trim().trimEnd('.')
        // An empty host is treated as blocked rather than allowed.
        if (h.isEmpty()) return true

        if (h == "localhost" || h.endsWith(".localhost")) return true
        if (h.endsWith(".local") || h.endsWith(".internal")) return true
        if (h == "broadcasthost") return true

        // IPv6 loopback / unspecified / link-local / unique-local.
        if (h == "::1" || h == "::") return true
        if (h.contains(':') && h.startsWith("fe80")) return true
        // Any host containing ':' and starting with "fc" or "fd" is blocked.
        if (h.contains(':') && (h.startsWith("fc") || h.startsWith("fd"))) return true
        if (h.startsWith("::ffff:127.") || h.startsWith("::ffff:10.")) return true

        // IPv4-mapped / IPv4-compatible IPv6 (dotted or hex tail) are judged by their IPv4 part.
        if (h.contains(':')) {
            val embedded = embeddedIpv4(h)
            // The embedded dotted form goes back through the whole check, so "::ffff:7f00:1" is
            // judged as 127.0.0.1.
            if (embedded != null) return isBlockedHost(embedded)
        }

        // IPv4 literal?
        val parts = h.split('.')
        if (parts.size == 4) {
            val octets = parts.map { it.toIntOrNull() }
            if (octets.all { it != null }) {
                val o = octets.map { it!! }
                // A dotted quad with an octet above 255 is refused outright instead of being
                // passed on.
                if (o.any { it !in 0..255 }) return true
                if (isBlockedIpv4(o)) return true
            }
        }

        // Shorthand, octal and hex IPv4 forms (e.g. 2130706433, 0x7f.1, 0177.0.0.1).
        val value = parseIpv4Number(h) ?: return false
        // For "0x7f.1" the value is 127 shl 24 or 1, whose bytes give the octets 127, 0, 0, 1.
        val o = listOf(24, 16, 8, 0).map { ((value shr it) and 0xFF).toInt() }
        return isBlockedIpv4(o)
    }

    /**
     * Returns a dotted IPv4 string for IPv6 hosts of the form zeros-then-"ffff:" or "::" with a
     * dotted tail, else null.
     */
    private fun embeddedIpv4(h: String): String? {
        val idx = h.indexOf("ffff:")
        val tail = when {
            // The part before "ffff:" may contain only '0' and ':', so a host with "ffff:"
            // elsewhere does not match.
            idx >= 0 && h.substring(0, idx).all { it == '0' || it == ':' } -> h.substring(idx + 5)
            h.startsWith("::") && h.contains('.') -> h.substring(2)
            else -> return null
        }
        if (tail.contains('.')) return tail
        val groups = tail.split(':')
        if (groups.size != 2) return null
        val hi = groups[0].toIntOrNull(16)?.takeIf { groups[0].isNotEmpty() && it in 0..0xFFFF } ?: return null
        val lo = groups[1].toIntOrNull(16)?.takeIf { groups[1].isNotEmpty() && it in 0..0xFFFF } ?: return null
        // Two hex groups give four octets: "7f00:1" becomes 127.0.0.1.
        return "${hi shr 8}.${hi and 0xFF}.${lo shr 8}.${lo and 0xFF}"
    }

    /**
     * Parses one to four dot-separated parts in decimal, octal (leading 0) or hex (0x); the last
     * part fills all remaining bytes, as in "127.1" for 127.0.0.1.
     */
    private fun parseIpv4Number(h: String): Long? {
        val parts = h.split('.')
        if (parts.size !in 1..4) return null
        val nums = parts.map { p ->
            if (p.isEmpty() || p.any { it == '-' || it == '+' }) return null
            when {
                p.startsWith("0x") -> p.substring(2).takeIf { it.isNotEmpty() }?.toLongOrNull(16)
                p.length > 1 && p.startsWith("0") -> p.substring(1).toLongOrNull(8)
                else -> p.toLongOrNull()
            } ?: return null
        }
        val head = nums.dropLast(1)
        if (head.any { it > 255 }) return null
        val last = nums.last()
        // The last part must fit in 5 minus the part count bytes, e.g. below 1 shl 24 for two
        // parts and below 1 shl 32 for one.
        if (last >= (1L shl (8 * (5 - nums.size)))) return null
        var value = 0L
        // Each leading part fills one byte from the top: index 0 shifts by 24, index 1 by 16,
        // index 2 by 8.
        head.forEachIndexed { i, n -> value = value or (n shl (24 - 8 * i)) }
        return value or last
    }

    /**
     * Expects at least two octets, first and second, and denies by prefix: the first octet alone
     * or the first two together.
     */
    private fun isBlockedIpv4(o: List<Int>): Boolean {
        if (o[0] == 0) return true                                   // 0.0.0.0/8
        if (o[0] == 127) return true                                  // loopback
        if (o[0] == 10) return true                                   // 10/8
        if (o[0] == 172 && o[1] in 16..31) return true                // 172.16/12
        if (o[0] == 192 && o[1] == 168) return true                   // 192.168/16
        if (o[0] == 169 && o[1] == 254) return true                   // link-local + cloud metadata
        if (o[0] == 100 && o[1] in 64..127) return true               // CGNAT 100.64/10
        if (o[0] >= 224) return true                                  // multicast/reserved (blanket-deny, fail-closed)

        return false
    }
}

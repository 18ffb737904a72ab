// Stand-in for the public web-search host (DuckDuckGo's HTML results page), which can't be reached
// here. It searches the .html/.txt pages of one local folder and answers `GET /html/?q=` in the
// results-page markup the app parses (`result__a` links, `result__snippet` text); the pages are
// served at `/page/<file>`. Point the app at it with `-Dseldaro.web.search.url=http://127.0.0.1:<port>`.
package com.seldaro.standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class LocalSearchHost(private val pagesDir: File, port: Int = 0) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        // Only the `q` parameter of the URL's query string is read, and any other parameter is
        // ignored. A request with no `q` gets an empty query, which scores every page at zero and
        // returns a results page with no results.
        server.createContext("/html/") { ex ->
            val q = ex.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("q=") }?.substringAfter("q=")
                ?.let { URLDecoder.decode(it, Charsets.UTF_8) }.orEmpty()
            val body = resultsPage(q).toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/page/") { ex ->
            val file = File(pagesDir, ex.requestURI.path.removePrefix("/page/")).takeIf {
                it.isFile && it.parentFile.canonicalFile == pagesDir.canonicalFile
            }
            val body = file?.readBytes() ?: ByteArray(0)
            ex.sendResponseHeaders(if (file != null) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    fun start(): LocalSearchHost = apply { server.start() }
    fun stop() = server.stop(0)

    private fun resultsPage(query: String): String {
        val terms = query.lowercase().split(Regex("\\W+")).filter { it.isNotBlank() }
        val hits = pagesDir.listFiles { f -> f.extension in setOf("html", "txt") }.orEmpty()
            .map { f ->
                val raw = f.readText()
                val text = raw.replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()
                Triple(f, raw, text) to terms.sumOf { t -> Regex(Regex.escape(t)).findAll(text.lowercase()).count() }
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        return buildString {
            append("<html><body>")
            for ((page, _) in hits) {
                val (file, raw, text) = page
                val title = Regex("<title>([\\s\\S]*?)</title>").find(raw)?.groupValues?.get(1)?.trim() ?: file.name
                val at = terms.map { text.lowercase().indexOf(it) }.filter { it >= 0 }.minOrNull() ?: 0
                val snippet = text.substring(maxOf(0, at - 60), minOf(text.length, at + 140))
                // Text from .html pages is markup already; plain .txt text is escaped.
                val html: (String) -> String = { if (file.extension == "html") it else escape(it) }
                val target = URLEncoder.encode("http://127.0.0.1:$port/page/${file.name}", Charsets.UTF_8)
                append("<div class=\"result\"><a rel=\"nofollow\" class=\"result__a\" href=\"//duckduckgo.com/l/?uddg=")
                append(target).append("\">").append(html(title)).append("</a>")
                append("<a class=\"result__snippet\" href=\"#\">").append(html(snippet)).append("</a></div>")
            }
            append("</body></html>")
        }
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

/** `LocalSearchHost <pages dir> [port]` */
fun main(args: Array<String>) {
    val host = LocalSearchHost(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 8765).start()
    println("Local search stand-in on http://127.0.0.1:${host.port}")
}

/*
 * Tests the web search service and PageFetcher. A local search host indexes a temp folder and must
 * return one matching row. Page cleaning decodes entities and drops scripts, and the host guard
 * flags private addresses. A redirect to a private host must fail before the target is ever
 * requested. The last test routes a public host name through a local proxy server, so the redirect
 * comes from a host the guard allows.
 */
package com.seldaro.ai.web

import com.seldaro.standin.LocalSearchHost
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.java.Java
import io.ktor.client.engine.http
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class WebSearchTest {
    @TempDir lateinit var dir: File

    @Test
    fun `search returns rows from the search host`(): Unit = runBlocking {
        // Only the HTML file shares words with the query, so exactly one row is expected.
        File(dir, "ktor.html").writeText("<html><title>Ktor &amp; clients</title><body>Ktor HTTP client guide</body></html>")
        File(dir, "other.txt").writeText("nothing relevant here")
        val host = LocalSearchHost(dir).start()
        try {
            // Search goes to the local host's base URL. Fetching uses a separate client.
            val service = DefaultWebSearchService(DuckDuckGoSearch(HttpClient(), "http://127.0.0.1:${host.port}"), PageFetcher(HttpClient()))
            val rows = service.search("ktor client", 5)
            assertEquals(1, rows.size)
            // The title entity must come back decoded.
            assertEquals("Ktor & clients", rows[0].title)
            assertEquals("http://127.0.0.1:${host.port}/page/ktor.html", rows[0].url)
            assertTrue(rows[0].snippet.contains("HTTP client guide"))
            // The page itself lives on loopback, which page_fetch refuses.
            assertThrows<IllegalArgumentException> { runBlocking { service.fetch(rows[0].url) } }
        } finally {
            host.stop()
        }
    }

    @Test
    fun `page text decodes entities and the guard blocks private hosts`() = runBlocking {
        val fetcher = PageFetcher(HttpClient())
        // Named, hex and decimal entities are all decoded, and the script body is dropped.
        assertEquals("a & b A é", fetcher.cleanHtml("<p>a &amp; b &#x41; &#233;</p><script>x</script>"))
        assertTrue(fetcher.isBlockedHost("0x7f.1"))
        assertTrue(resolvesToPrivateAddress("localhost"))
        assertEquals(false, fetcher.isBlockedHost("example.com"))
    }

    @Test
    fun `a redirect to a private host is refused before that host is requested`(): Unit = runBlocking {
        val requested = CopyOnWriteArrayList<String>()
        // Port 0 picks a free port. Every request is logged. A request for docs.example gets a 302
        // to localhost, and any other gets 200 with no body.
        val host = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                requested += ex.requestURI.toString()
                ex.responseHeaders.add("Location", "http://localhost:${address.port}/inside")
                // A proxied request carries an absolute URI, so its host can be read here.
                ex.sendResponseHeaders(if (ex.requestURI.host == "docs.example") 302 else 200, -1)
                ex.close()
            }
            start()
        }
        try {
            // The page's public host is reached through a proxy on this machine, which answers with the redirect.
            val client = HttpClient(Java) { engine { proxy = ProxyBuilder.http("http://127.0.0.1:${host.address.port}") } }
            // The redirect must raise PageFetchException rather than be followed.
            assertThrows<PageFetchException> { runBlocking { PageFetcher(client).fetch("http://docs.example/page") } }
            // Only the first request may reach the server. The localhost target must never be
            // asked for.
            assertEquals(listOf("http://docs.example/page"), requested)
        } finally {
            host.stop(0)
        }
    }
}

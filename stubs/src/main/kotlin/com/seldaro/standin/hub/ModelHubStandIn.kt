// Stand-in for the model hub hosts the catalogue downloads from, which aren't reached here. It
// serves the files under a folder over HTTPS on loopback (`/<path>` is `<folder>/<path>`), honours
// `Range: bytes=N-` with 206, and answers 404 for anything else. Its certificate is made with the
// JDK's keytool for localhost/127.0.0.1 into `<keys>/hub.p12` (password "changeit"), which a run
// trusts with -Djavax.net.ssl.trustStore; point the hub's host name at 127.0.0.1 with
// -Djdk.net.hosts.file. At start it prints each served file with its SHA-256, the catalogue's pin.
package com.seldaro.standin.hub

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

fun main(args: Array<String>) {
    val root = File(args.getOrNull(0) ?: error("usage: ModelHubStandIn <folder> [port] [key folder]"))
    val hub = ModelHubStandIn(root, File(args.getOrNull(2) ?: root.path + ".keys"), args.getOrNull(1)?.toIntOrNull() ?: 443)
    root.walkTopDown().filter { it.isFile }.forEach { println("${hub.baseUrl}/${it.relativeTo(root).invariantSeparatorsPath} sha256=${sha256(it)}") }
    println("trust store: ${hub.keyStore} (changeit)")
}

/** Serves [root] over HTTPS on 127.0.0.1:[port] (0 picks a free port); [requests] logs `path` and `Range` of each request. */
class ModelHubStandIn(private val root: File, keyDir: File, port: Int = 0) : AutoCloseable {
    val keyStore = File(keyDir, "hub.p12")
    val requests = CopyOnWriteArrayList<Pair<String, String?>>()
    val sslContext: SSLContext
    private val server: HttpsServer

    init {
        if (!keyStore.isFile) {
            keyDir.mkdirs()
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "RSA", "-alias", "hub",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start().waitFor()
        }
        val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        sslContext = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASSWORD.toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers,
                null,
            )
        }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            requests += ex.requestURI.path to range
            val file = File(root, ex.requestURI.path.trimStart('/')).canonicalFile
            if (!file.isFile || !file.path.startsWith(root.canonicalPath + File.separator)) {
                ex.sendResponseHeaders(404, -1)
            } else {
                val size = file.length()
                val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()?.takeIf { it in 1 until size } ?: 0L
                if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
                ex.sendResponseHeaders(if (from > 0) 206 else 200, size - from)
                ex.responseBody.use { out -> file.inputStream().use { it.skip(from); it.copyTo(out) } }
            }
            ex.close()
        }
        server.start()
    }

    val baseUrl: String get() = "https://localhost:${server.address.port}"

    override fun close() = server.stop(0)

    private companion object {
        const val PASSWORD = "changeit"
    }
}

private fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

/*
 * Tests ModelDownloader against ModelHubStandIn, an HTTPS server serving one known body from a hub
 * folder under the temporary directory. The HttpClient trusts that server's sslContext. Each test
 * builds a ModelInstallRequest whose size and SHA-256 default to the served body. install() runs
 * the download to completion and keeps only the last ModelDownloadState. The tests cover resuming
 * from a partial file, refusing on a checksum mismatch, and refusing a non-HTTPS URL before any
 * request. A successful install leaves models/tiny/model.gguf and a local model record that
 * carries the licence fields from the request.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.standin.hub.ModelHubStandIn
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.io.File
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ModelDownloaderTest {
    @TempDir lateinit var dir: File

    /**
     * The 4096 trailing bytes make the body large enough that resuming from byte 100 leaves a real
     * remainder to fetch.
     */
    private val body = tinyGguf() + ByteArray(4096) { it.toByte() }
    private val server by lazy {
        // The same body is served both under a hub-style resolve path and at the root, so tests
        // can choose either URL.
        listOf("org/tiny/resolve/main/tiny.gguf", "tiny.gguf").forEach { File(dir, "hub/$it").apply { parentFile.mkdirs() }.writeBytes(body) }
        ModelHubStandIn(File(dir, "hub"), File(dir, "keys"))
    }
    private val models by lazy { File(dir, "models") }
    private val downloader by lazy { ModelDownloader(HttpClient(Java) { engine { config { sslContext(server.sslContext) } } }, models.path) }

    /**
     * The server is lazy, so this close starts it first if a test never touched it.
     */
    @AfterTest fun stop() = server.close()

    /**
     * Lowercase hex digest, the form the request's sha256 field is compared in.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun request(url: String, sha256: String = sha(body)) = ModelInstallRequest(
        modelId = "tiny", displayName = "Tiny", task = ModelTask.CHAT, urls = listOf(url), sizeBytes = body.size.toLong(),
        sha256 = sha256, format = WeightFormat.GGUF, license = ModelLicense.MIT,
        licenseSource = LicenseProvenance.CURATED_OVERRIDE, sourceId = "curated", licenseAcceptedAtEpochMs = 1234L,
    )

    private fun install(request: ModelInstallRequest): ModelDownloadState {
        val states = mutableListOf<ModelDownloadState>()
        runBlocking { downloader.install(request) { states += it } }
        return states.last()
    }

    @Test
    fun pullResumesAPartialDownloadAndInstallsTheVerifiedModel() {
        // The partial file must sit at the downloader's own resume location, named with
        // partialDirName from the model id and the expected hash.
        val partial = File(models, ".partial/${partialDirName("tiny", sha(body))}/model.download.part")
        partial.parentFile.mkdirs()
        partial.writeBytes(body.copyOf(100))

        assertEquals(ModelDownloadState.Ready, install(request("${server.baseUrl}/org/tiny/resolve/main/tiny.gguf")))
        // A resume from the 100 bytes already on disk shows up as a Range header of bytes=100-.
        assertTrue("bytes=100-" in server.requests.map { it.second })
        val installed = downloader.localModels().single()
        assertEquals("tiny", installed.id)
        assertTrue(installed.isReady)
        // The licence, its provenance and the acceptance time in the request must be carried onto
        // the installed record.
        assertEquals(Triple(ModelLicense.MIT, LicenseProvenance.CURATED_OVERRIDE, 1234L), Triple(installed.license, installed.licenseSource, installed.licenseAcceptedAtEpochMs))
        assertTrue(File(models, "tiny/model.gguf").readBytes().contentEquals(body))
    }

    @Test
    fun aChecksumMismatchRefusesTheInstall() {
        // "ab" repeated 32 times is a well-formed 64-character hex digest that cannot match the
        // body, so only the integrity check can fail.
        val state = install(request("${server.baseUrl}/tiny.gguf", sha256 = "ab".repeat(32)))
        assertEquals(DownloadFailure.Integrity, assertIs<ModelDownloadState.Error>(state).cause)
        // A failed integrity check leaves no installed folder and no local model.
        assertTrue(!File(models, "tiny").exists() && downloader.localModels().isEmpty())
    }

    @Test
    fun aNonHttpsUrlIsRefusedBeforeAnyRequest() {
        val state = install(request("http://localhost:1/tiny.gguf"))
        assertEquals(DownloadFailure.Unsupported, assertIs<ModelDownloadState.Error>(state).cause)
        // The request list is empty, so the scheme is checked before connecting.
        assertTrue(server.requests.isEmpty())
    }
}

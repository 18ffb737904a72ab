/*
 * Drives ModelDownloadController's tiny-stack install against RecordingManager, which records
 * every requested id and reports it as installed at once. Open models must download straight away,
 * while licence-gated ones wait in licenseGates until the user accepts or declines. Accepted
 * licences are saved in LicenseAcceptanceStore, backed by a JSON file in the temporary directory,
 * so a second install asks again only for the declined one. The controller's flows are awaited
 * with five-second timeouts, so a missing emission fails the test instead of hanging it.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.platform.DesktopFileSystem
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelDownloadControllerTest {
    @TempDir lateinit var dir: File

    /** Installs whatever it is asked to download. */
    private class RecordingManager : LocalModelManager {
        /**
         * The list tolerates appends from the controller's download calls while the test reads it.
         */
        val downloads = CopyOnWriteArrayList<String>()
        override val isSupported = true
        override suspend fun availableModels(): List<ModelEntry> = emptyList()
        /**
         * Installed models are derived from the recorded ids, so every requested download shows as
         * installed.
         */
        override suspend fun installedModels() = downloads.map { LocalModelInfo(it, "1", "/m/$it", 1L, true) }
        /**
         * The id is recorded before the flow is returned, so the call itself counts as the
         * download.
         */
        override fun download(modelId: String): Flow<ModelDownloadState> { downloads += modelId; return flowOf(ModelDownloadState.Ready) }
        override suspend fun remove(modelId: String) {}
    }

    @Test
    fun `the tiny stack installs the open models and holds licence-gated ones for the user`() = runBlocking {
        val manager = RecordingManager()
        val store = LicenseAcceptanceStore(DesktopFileSystem(), File(dir, "license-acceptances.json").path)
        val controller = ModelDownloadController(manager, store, modelsDir = dir.path)
        controller.installTinyStack()
        val gates = withTimeout(5_000) { controller.licenseGates.first { it.size == 2 } }
        // The rememberable flag differs between the two gates, true for the Qwen model and false
        // for the bge model.
        assertEquals(listOf("qwen2_5-coder-3b-q4_k_m" to true, "bge-small-en-v1_5-int8" to false), gates.map { it.entry.id to it.rememberable })
        // Four models need no licence and install while both gates are still open.
        withTimeout(5_000) { controller.installed.first { it.size == 4 } }

        controller.declineLicense("bge-small-en-v1_5-int8")
        controller.acceptLicense("qwen2_5-coder-3b-q4_k_m")
        // Accepting the licence releases that model to download, which then shows up in installed.
        withTimeout(5_000) { controller.installed.first { "qwen2_5-coder-3b-q4_k_m" in it } }
        assertTrue(store.isAccepted("qwen2_5-coder-3b-q4_k_m", ModelLicense.QWEN_RESEARCH))
        assertFalse("bge-small-en-v1_5-int8" in manager.downloads)
        assertTrue(controller.licenseGates.value.isEmpty())

        // An undeclared licence is asked again on the next install; the accepted one is not.
        controller.installTinyStack()
        assertEquals(listOf("bge-small-en-v1_5-int8"), withTimeout(5_000) { controller.licenseGates.first { it.isNotEmpty() } }.map { it.entry.id })
        // The count stays at five, the four open models plus the accepted one: declining never
        // downloads, and the second install has not re-downloaded anything.
        assertEquals(5, manager.downloads.size)
    }
}

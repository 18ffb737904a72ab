/*
 * Walks ModelCatalogViewModel through a licence-gated install. Downloading a gated catalog entry
 * raises a gate instead of installing. Accepting records the licence in a LicenseAcceptanceStore
 * file and lets the install proceed, and remove uninstalls. Manager keeps installs in a plain
 * list, so the test can see whether download was ever called.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.ai.catalog.ModelSourceRegistry
import com.seldaro.ai.engine.LocalModelInfo
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadState
import com.seldaro.ai.engine.ModelEntry
import com.seldaro.ai.platform.DesktopFileSystem
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelCatalogViewModelTest {
    @TempDir lateinit var dir: File

    /**
     * installedModels reports every id in models, download adds the id and completes at once with
     * Ready, and remove drops it. CopyOnWriteArrayList keeps reads consistent if the view model
     * calls from other threads.
     */
    private class Manager : LocalModelManager {
        val models = CopyOnWriteArrayList<String>()
        override val isSupported = true
        override suspend fun availableModels(): List<ModelEntry> = emptyList()
        override suspend fun installedModels() = models.map { LocalModelInfo(it, "1", "/m/$it", 1L, true) }
        override fun download(modelId: String): Flow<ModelDownloadState> { models += modelId; return flowOf(ModelDownloadState.Ready) }
        override suspend fun remove(modelId: String) { models -= modelId }
    }

    @Test
    fun `a licence-gated model installs only once accepted, and an accepted model is removed`() = runBlocking(Dispatchers.Main) {
        val manager = Manager()
        val store = LicenseAcceptanceStore(DesktopFileSystem(), File(dir, "license-acceptances.json").path)
        // Empty source registry and no daemon, so the built-in catalog and this Manager are all
        // the view model works with.
        val vm = ModelCatalogViewModel(ModelSourceRegistry(emptyList()), manager, store, daemonAvailable = false, modelsDir = dir.path)
        val gated = LocalModelCatalog.findById("qwen2_5-coder-3b-q4_k_m")!!

        vm.download(gated)
        // The gate lists exactly the requested entry, and models stays empty, which shows download
        // was not called before acceptance.
        assertEquals(listOf(gated.id), withTimeout(5_000) { vm.licenseGates.first { it.isNotEmpty() } }.map { it.entry.id })
        assertTrue(manager.models.isEmpty())

        vm.acceptLicense(gated.id)
        withTimeout(5_000) { vm.installed.first { list -> list.any { it.id == gated.id } } }
        // Acceptance is stored under the entry's licence, and the gate is cleared once it is
        // accepted.
        assertTrue(store.isAccepted(gated.id, ModelLicense.QWEN_RESEARCH))
        assertTrue(vm.licenseGates.value.isEmpty())

        vm.remove(gated.id)
        // Removal goes through Manager.remove, after which installed becomes empty.
        withTimeout(5_000) { vm.installed.first { it.isEmpty() } }
        assertTrue(manager.models.isEmpty())
    }
}

/*
 * Serves the local model catalogue as the desktop LocalModelManager. Listing converts catalogue
 * entries to ModelEntry, and installed models are checked against catalogue digests on the IO
 * dispatcher. Downloads turn a model id into an install request, and the ModelDownloader's
 * progress callbacks are bridged into a Flow.
 */
package com.seldaro.ai.engine

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelCatalogEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext

/**
 * Fields the catalogue entry lacks are fixed here: version "catalog", macOS 13.0, and both cpu and
 * gpu compute units.
 */
internal fun ModelCatalogEntry.toModelEntry(): ModelEntry = ModelEntry(
    id = id,
    version = "catalog",
    sizeBytes = sizeBytes,
    minRamGB = minRamGB,
    minMacOS = "13.0",
    computeUnits = listOf("cpu", "gpu"),
    capabilities = buildList {
        if (capabilities.chat) add("chat")
        if (capabilities.code) add("code")
        if (capabilities.toolUse) add("tools")
    },
    sha256 = sha256,
    downloadUrl = downloadUrls.firstOrNull().orEmpty()
)

/**
 * Wires the downloader into the real manager; anything that is not a [ModelDownloader]
 * yields a [NoopLocalModelManager].
 */
fun desktopLocalModelManager(downloader: Any?): LocalModelManager {
    val d = downloader as? ModelDownloader ?: return NoopLocalModelManager()
    return DesktopLocalModelManager(d)
}

/** The desktop [LocalModelManager]: the catalogue's models, installed through [downloader]. */
class DesktopLocalModelManager(private val downloader: ModelDownloader) : LocalModelManager {
    override val isSupported: Boolean = true

    override suspend fun availableModels(): List<ModelEntry> = LocalModelCatalog.all.map { it.toModelEntry() }

    override suspend fun installedModels(): List<LocalModelInfo> = withContext(Dispatchers.IO) {
        // Each catalogue id is keyed to its expected sha256, so reconcileInstalls can compare the
        // catalogue with what the downloader holds locally.
        reconcileInstalls(downloader.localModels(), LocalModelCatalog.all.associate { it.id to it.sha256 })
    }

    override fun install(request: ModelInstallRequest): Flow<ModelDownloadState> = channelFlow {
        // The channelFlow closes once downloader.install returns, so states sent through the
        // callback after that are not delivered.
        downloader.install(request) { trySend(it) }
    }

    /**
     * An unknown id, or a ModelUnsupportedFormatException while building the request, yields a
     * single Unsupported Error state instead of an exception.
     */
    override fun download(modelId: String): Flow<ModelDownloadState> {
        val entry = LocalModelCatalog.findById(modelId)
            ?: return flowOf(ModelDownloadState.Error("Unknown model '$modelId'.", DownloadFailure.Unsupported))
        val request = try {
            entry.toInstallRequest()
        } catch (e: ModelUnsupportedFormatException) {
            return flowOf(ModelDownloadState.Error(e.message ?: "Unsupported model format.", DownloadFailure.Unsupported))
        }
        return install(request)
    }

    override suspend fun remove(modelId: String) {
        downloader.deleteModel(modelId)
    }
}

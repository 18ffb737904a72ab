package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry

/**
 * An entry with no download URLs maps to an empty url.
 */
internal fun ModelCatalogEntry.toModelEntry(): ModelEntry = ModelEntry(
    id = id,
    version = "catalog",
    sizeBytes = sizeBytes,
    minRamGB = minRamGB,
    minIOS = "13.0",
    supportedAccelerators = listOf("cpu", "gpu"),
    tags = buildList {
        // Tags keep a fixed order, and toolUse maps to the tag "tools".
        if (capabilities.chat) add("chat")
        if (capabilities.code) add("code")
        if (capabilities.toolUse) add("tools")
    },
    sha256 = sha256,
    url = downloadUrls.firstOrNull().orEmpty()
)

/**
 * Wires the downloader into the real manager; anything that is not a [ModelDownloader]
 * yields a [NoopLocalModelManager].
 */
fun desktopLocalModelManager(downloader: Any?): LocalModelManager {
    val d = downloader as? ModelDownloader ?: return NoopLocalModelManager()
    return DesktopLocalModelManager(d)
}

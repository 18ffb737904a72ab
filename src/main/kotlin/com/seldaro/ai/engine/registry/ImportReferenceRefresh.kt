package com.seldaro.ai.engine.registry

import kotlinx.coroutines.withContext

/** Drop the provisional draft, then list the registry. */
internal suspend fun DesktopLocalModelRegistry.importReferenceRefresh(provisionalId: String): List<LocalModelRecord> {
    // The delete result is ignored; listing runs even if the draft remains.
    withContext(io) { deleteProvisional(provisionalId) }
    return refreshLocked()
}

/*
 * Persists an updated reference record by delegating straight to writeRef.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.writeUpdatedRef(updated: ReferenceRecord) {
    writeRef(updated)
}

/*
 * Writes a draft reference record by delegating straight to writeRef.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.writeDraft(draft: ReferenceRecord) {
    writeRef(draft)
}

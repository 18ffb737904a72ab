/*
 * Writes a lineage reference record through writeRef, the same call drafts use.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.writeLineage(ref: ReferenceRecord) {
    writeRef(ref)
}

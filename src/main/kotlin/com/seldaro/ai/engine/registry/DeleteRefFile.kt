/*
 * Deletes the file refFile gives for the record's id and reports whether the delete succeeded.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.deleteRefFile(ref: ReferenceRecord): Boolean = refFile(ref.id).delete()

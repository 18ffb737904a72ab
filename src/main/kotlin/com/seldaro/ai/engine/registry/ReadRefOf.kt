/*
 * Reads the reference record stored under a model record's id, which may be null.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.readRefOf(record: LocalModelRecord): ReferenceRecord? = readRef(record.id)

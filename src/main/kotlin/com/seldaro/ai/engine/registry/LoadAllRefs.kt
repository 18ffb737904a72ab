/*
 * Loads every reference record by delegating straight to readAllRefs.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.loadAllRefs(): List<ReferenceRecord> = readAllRefs()

/*
 * Re-stats a reference record through restat and passes a null result through unchanged.
 */
package com.seldaro.ai.engine.registry

internal suspend fun DesktopLocalModelRegistry.restatRef(ref: ReferenceRecord): ReferenceRecord? = restat(ref)

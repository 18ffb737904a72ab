package com.seldaro.ai.engine.registry

/** Delete the provisional draft. */
internal suspend fun DesktopLocalModelRegistry.deleteProvisional(provisionalId: String): Boolean = refFile(provisionalId).delete()

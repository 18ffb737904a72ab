package com.seldaro.ai.engine.registry

import java.io.File

/** An id is taken when its install directory or its reference file already exists. */
internal suspend fun DesktopLocalModelRegistry.isTaken(id: String): Boolean =
    File(root, id).exists() ||
        refFile(id).exists()

package com.seldaro.ai.training.process

import java.io.File

/**
 * Everything needed to spawn a supervised worker: the exact argv, a dedicated environment,
 * the working directory and an optional output log.
 */
data class ManagedProcessSpec(
    val argv: List<String>,
    val env: Map<String, String>,
    val workingDir: File? = null,
    val outputLog: File? = null,
)

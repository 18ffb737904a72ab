package com.seldaro.ai.training.probe

import java.io.File

/**
 * Everything needed to run the Python trainer: which interpreter, its
 * `PYTHONPATH`, where models live, and extra env.
 */
data class TrainerInvocation(
    /** Python interpreter to run. */
    val python: File,
    /** `PYTHONPATH` for the trainer. */
    val pythonPath: String,
    /** Model cache directory (`HF_HOME`). */
    val hfHome: File?,
    /** Extra env vars. */
    val extraEnv: Map<String, String> = emptyMap(),
    /** CWD for the child process. */
    val workingDir: File? = null,
)

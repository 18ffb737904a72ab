package com.seldaro.ai.training

import com.seldaro.ai.runtime.LlamaPaths

/**
 * Where a trainer spawns from: the host interpreter, its module path, the installed profile and the
 * lockfile hash.
 */
data class TrainerLaunch(
    val python: String,
    val pythonPath: String,
    val profile: String,
    /** The lockfile's sha256. */
    val lockSha256: String,
    /** Extra environment variables for the trainer process. */
    val extraEnv: Map<String, String>,
    /** llama-cpp paths; may be null. */
    val llama: LlamaPaths?,
)

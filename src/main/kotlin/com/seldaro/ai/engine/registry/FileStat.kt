package com.seldaro.ai.engine.registry

/** File stat as the registry sees it. */
data class FileStat(val sizeBytes: Long, val mtimeMs: Long, val fileKey: String?)

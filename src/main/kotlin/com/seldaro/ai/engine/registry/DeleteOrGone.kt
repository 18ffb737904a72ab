package com.seldaro.ai.engine.registry

import java.io.File

/** `delete()` returns false for both "cannot delete" and "already gone"; only the first is a problem. */
internal suspend fun deleteOrGone(file: File): Boolean = !file.exists() || file.delete() || !file.exists()

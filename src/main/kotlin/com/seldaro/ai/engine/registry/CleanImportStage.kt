/*
 * Removes a leftover import staging tree through deleteTreeChecked, skipping an absent directory.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.deleteTreeChecked
import java.io.File

internal suspend fun cleanImportStage(stage: File) {
    if (stage.exists()) deleteTreeChecked(stage)
}

package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.deleteTreeChecked
import java.io.File

/** Remove the promote staging directory, if one is left. */
internal suspend fun cleanPromoteStage(stage: File) {
    // Skips deleteTreeChecked when the stage is already gone.
    if (stage.exists()) deleteTreeChecked(stage)
}

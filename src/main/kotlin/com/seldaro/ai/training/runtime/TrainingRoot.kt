package com.seldaro.ai.training.runtime

import java.io.File

/** A resolved training root, tagged with how it was selected. */
data class TrainingRoot(
    val dir: File,
    val source: TrainingRootSource,
) {
    /** The canonical layout under this root. */
    val layout: TrainingLayout get() = TrainingLayout(dir)
}

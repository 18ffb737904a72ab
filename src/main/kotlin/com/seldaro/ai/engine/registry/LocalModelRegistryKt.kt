@file:JvmName("LocalModelRegistryKt")

package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.ModelLifecycleState

/** Map import progress to the unified lifecycle UI state. */
fun ImportProgress.toLifecycleState(): ModelLifecycleState? = when (this) {
    is ImportProgress.Inspecting -> null
    is ImportProgress.Copying -> downloading(bytesDone, bytesTotal)
    is ImportProgress.Hashing -> downloading(bytesDone, bytesTotal)
    is ImportProgress.Promoting -> ModelLifecycleState.Verifying
    is ImportProgress.Done -> ModelLifecycleState.Installed
    is ImportProgress.Registered -> null
    is ImportProgress.Failed -> ModelLifecycleState.Failed(message)
}

/**
 * A non-positive total gives 0 instead of dividing by zero. coerceIn clamps overshoot, e.g. 150 of
 * 100 bytes gives 1.0. No ETA is computed, so etaSec is always -1.
 */
private fun downloading(done: Long, total: Long) = ModelLifecycleState.Downloading(
    progress = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f,
    downloadedBytes = done,
    totalBytes = total,
    etaSec = -1,
)

/** Default storage import mode for a volume: individual files are copied;
 *  directories are copied where the volume recommends copying and
 *  referenced otherwise. */
fun defaultImportMode(isDirectory: Boolean, volume: VolumeFlags): ImportMode = when {
    // Files are copied on every volume; volume flags affect only directories.
    !isDirectory -> ImportMode.COPY
    volume.copyRecommended -> ImportMode.COPY
    else -> ImportMode.REFERENCE
}

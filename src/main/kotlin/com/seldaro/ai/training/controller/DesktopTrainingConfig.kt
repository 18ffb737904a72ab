package com.seldaro.ai.training.controller

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.lease.OwnerLease
import java.io.File

/**
 * Desktop-controller wiring.
 */
data class DesktopTrainingConfig(
    val trainingRoot: File,
    val modelsDir: File,
    val appHome: File,
    val hostName: String = OwnerLease.defaultHostName(),
    val os: DesktopOs = DesktopOs.current(),
    val timings: TrainingTimings = TrainingTimings(),
    val clock: TrainingClock = TrainingClock.SYSTEM,
    /** Base environment; defaults to the process environment. */
    val parentEnv: Map<String, String> = System.getenv(),
    /** Dataset size cap in bytes. */
    val datasetCapBytes: Long = 4L * 1024L * 1024L * 1024L,
    /** Jobs poll interval in milliseconds. */
    val jobsPollMillis: Long = 2_000,
)

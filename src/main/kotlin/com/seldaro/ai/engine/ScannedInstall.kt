/*
 * One scanned install directory with its version info and whether weights are present.
 */
package com.seldaro.ai.engine

import java.io.File

data class ScannedInstall(
    val dir: File,
    val info: VersionInfo,
    val weightsPresent: Boolean,
)

/*
 * Bundles a lease file path with its scope, shared flag and optional warning.
 */
package com.seldaro.ai.training.lease

import java.io.File

data class GpuLeaseLocation(
    val path: File,
    val scope: GpuLeaseScope,
    val shared: Boolean,
    val warning: GpuLeaseWarning?
)

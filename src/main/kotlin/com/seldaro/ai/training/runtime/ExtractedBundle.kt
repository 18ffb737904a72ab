package com.seldaro.ai.training.runtime

import java.io.File

/**
 * The result of staging the trainer bundle: the staging [dir], its [manifest], the corruption that was
 * [repaired] (if any), where a bad copy was [quarantined] (if anywhere), and whether an existing extract
 * was [reused] rather than extracted again.
 */
data class ExtractedBundle(
    val dir: File,
    val manifest: BundleManifest,
    val repaired: BundleCheck.Corrupt? = null,
    val quarantined: File? = null,
    val reused: Boolean = false,
)

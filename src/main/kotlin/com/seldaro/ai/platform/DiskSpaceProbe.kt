package com.seldaro.ai.platform

/**
 * Free-bytes probe. The probe is a `fun interface` so tests can inject a
 * synthetic free-bytes value without a real filesystem.
 */
fun interface DiskSpaceProbe {
    /**
     * Returns the number of usable bytes on the filesystem that backs [path],
     * or `null` when it cannot be reported.
     */
    fun freeBytesAt(path: String): Long?

    companion object {
        /** Default implementation backed by [freeDiskSpaceBytes]. */
        val Platform: DiskSpaceProbe = DiskSpaceProbe { path -> freeDiskSpaceBytes(path) }

        /** Probe that always reports `null`. */
        val Unavailable: DiskSpaceProbe = DiskSpaceProbe { _ -> null }
    }
}

package com.seldaro.ai.engine

import java.io.File
import java.time.Instant

data class ResolvedEngineBinary(
    val file: File,
    val source: EngineBinarySource,
    /** `null` when the filesystem can't report a modification time. */
    val modifiedAt: Instant?,
    val sizeBytes: Long,
    val staleWarning: String?,
) {
    /** Absolute binary path. */
    val path: String get() = file.absolutePath

    val description: String get() =
        "$path [${source.label}], modified ${modifiedAt ?: "unknown"}, $sizeBytes bytes"

    companion object {
        /**
         * Build a resolved binary. A binary from outside the app that is older
         * than [appBuiltAt] gets a stale warning.
         */
        fun of(
            file: File,
            source: EngineBinarySource,
            appBuiltAt: Instant?,
        ): ResolvedEngineBinary {
            val modifiedMillis = file.lastModified()
            // lastModified() returns 0 when the time is unknown.
            val modifiedAt =
                if (modifiedMillis > 0) Instant.ofEpochMilli(modifiedMillis) else null
            // Only binaries from outside the app are checked. If either time is unknown, no
            // warning is given rather than guessing.
            val staleWarning =
                if (!source.inApp && modifiedAt != null && appBuiltAt != null && modifiedAt.isBefore(appBuiltAt)) {
                    "Using an engine from outside the app (${file.absolutePath}, modified $modifiedAt), " +
                        "which is older than this app build ($appBuiltAt) and will not update with the app " +
                        "— replace or remove it"
                } else {
                    null
                }
            // Stores the absolute file, so a later working-directory change can't alter which
            // binary this names. Size is read once here, and length() gives 0 for a missing file.
            return ResolvedEngineBinary(
                file = file.absoluteFile,
                source = source,
                modifiedAt = modifiedAt,
                sizeBytes = file.length(),
                staleWarning = staleWarning,
            )
        }
    }
}

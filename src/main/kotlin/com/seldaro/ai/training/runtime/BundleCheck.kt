package com.seldaro.ai.training.runtime

import java.io.File

// --- bundle validation -----------------------------------------------------

/**
 * Outcome of validating a bundle directory against its manifest files.
 */
sealed interface BundleCheck {
    /** The bundle passed validation; [files] is how many files were counted. */
    data class Ok(val dir: File, val files: Int) : BundleCheck

    /**
     * The bundle is unusable: [changed] files' SHA-256 aren't what the manifest
     * named, [missing] files are absent, and [extra] files sit in the directory
     * that the manifest doesn't name.
     */
    data class Corrupt(
        val dir: File,
        val changed: List<String>,
        val missing: List<String>,
        val extra: List<String>,
    ) : BundleCheck {
        /** A short human-readable summary; each list shows at most [limit] entries. */
        fun describe(limit: Int = 5): String {
            // Empty lists yield null so their label is dropped entirely. With limit 5 and seven
            // items, five names are shown followed by " (+2 more)".
            fun part(label: String, items: List<String>): String? =
                if (items.isEmpty()) null
                else "$label ${items.take(limit).joinToString(", ")}" +
                        if (items.size > limit) " (+${items.size - limit} more)" else ""
            // Categories are joined with "; " in a fixed order; if all three lists are empty the
            // summary is an empty string.
            return listOfNotNull(
                part("changed:", changed),
                part("missing:", missing),
                part("unexpected:", extra),
            ).joinToString("; ")
        }
    }
}

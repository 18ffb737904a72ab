package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense

/**
 * Maps a catalog entry onto an install request.
 *
 * The weight format comes from the first download URL in a supported format; an entry
 * without one throws [ModelUnsupportedFormatException]. Integrity is always
 * [IntegrityPolicy.REQUIRED].
 *
 * - A [ModelLicense.UNKNOWN] license is recorded as [LicenseProvenance.UNDECLARED].
 * - Any other license is the catalog's own curation, recorded as [LicenseProvenance.CURATED_OVERRIDE].
 */
internal fun ModelCatalogEntry.toInstallRequest(): ModelInstallRequest {
    // The first URL with a recognised format decides; later URLs are not consulted.
    val url = downloadUrls.firstNotNullOfOrNull { WeightFormat.fromUrl(it) } ?: throw ModelUnsupportedFormatException(
        "Catalog entry '$id' has no artifact in a supported weight format " +
            "(${WeightFormat.entries.joinToString { it.extension }}): $downloadUrls",
    )
    // A blank digest means the entry declares none.
    val digest = sha256.ifBlank { null }
    val provenance = when (license) {
        // Only UNKNOWN maps to UNDECLARED; every other license counts as curated.
        ModelLicense.UNKNOWN -> LicenseProvenance.UNDECLARED
        else -> LicenseProvenance.CURATED_OVERRIDE
    }
    // The primary quantization the entry ships at.
    val quant = quantizations.firstOrNull()
    // Arguments are positional, so their order must track the ModelInstallRequest constructor.
    return ModelInstallRequest(id, displayName,
        task, downloadUrls, sizeBytes,
        digest, url,
        IntegrityPolicy.REQUIRED, license,
        provenance,
        sourceId, sourceUrl,
        quant,
        siblingProbes = siblingProbes)
}

/**
 * Marks installed models whose recorded SHA-256 no longer matches the pinned one.
 *
 * A model counts as drifted only when both the pin and its own digest are non-blank and
 * they differ ignoring case; a missing or blank pin, or a blank digest, is not drift.
 * Drifted rows stay in the list with `drifted` set; every other row is returned unchanged.
 */
internal fun reconcileInstalls(installed: List<LocalModelInfo>,
                               pinnedSha256: Map<String, String>): List<LocalModelInfo> = installed.map { local ->
    val pin = pinnedSha256[local.id]
    // Comparison ignores case, so upper- and lowercase hex of the same digest is not drift.
    val drift = !pin.isNullOrBlank() && local.sha256.isNotBlank() && !pin.equals(local.sha256, ignoreCase = true)
    when {
        // copy keeps every other field; only updateAvailable changes.
        drift -> local.copy(updateAvailable = true)
        else -> local
    }
}

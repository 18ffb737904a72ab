package com.seldaro.ai.engine

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense

/** Maps a catalog entry to an install request using its first supported weight format. */
fun ModelCatalogEntry.toInstallRequest(): ModelInstallRequest {
  // The first URL with a recognised format decides; a list with none throws.
  val format = downloadUrls.firstNotNullOfOrNull { WeightFormat.fromUrl(it) }
    ?: throw ModelUnsupportedFormatException(
      "Catalog entry '$id' has no artifact in a supported weight format " +
        "(${WeightFormat.entries.joinToString { it.extension }}): $downloadUrls",
    )
  return ModelInstallRequest(
    modelId = id,
    displayName = displayName,
    task = task,
    sourceUrls = downloadUrls,
    declaredSizeBytes = sizeBytes,
    expectedSha256 = sha256.ifBlank { null },
    weightFormat = format,
    integrityPolicy = IntegrityPolicy.REQUIRED,
    declaredLicense = license,
    licenseProvenance = if (license == ModelLicense.UNKNOWN) LicenseProvenance.UNDECLARED else LicenseProvenance.CURATED_OVERRIDE,
    sourceId = sourceId,
    attributionUrl = sourceUrl,
    quantization = quantizations.firstOrNull(),
    siblingProbes = siblingProbes,
  )
}

/**
 * Reconciles installed records with the catalog's PINNED digests: when both
 * sides pin a digest and they disagree (case-insensitively), the install is
 * marked DRIFTED. Unpinned entries are unaffected.
 */
fun reconcileInstalls(
  installed: List<LocalModelInfo>,
  pinnedSha256: Map<String, String>,
): List<LocalModelInfo> = installed.map { info ->
  val pinned = pinnedSha256[info.id]
  // A blank digest on either side never counts as drift, and an existing drifted flag is never
  // cleared here.
  val drifted = pinned != null && pinned.isNotBlank() && info.sha256.isNotBlank() &&
    !pinned.equals(info.sha256, ignoreCase = true)
  if (drifted) info.copy(drifted = true) else info
}

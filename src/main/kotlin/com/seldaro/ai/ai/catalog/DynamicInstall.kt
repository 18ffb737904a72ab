package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelCatalogEntry
import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.engine.IntegrityPolicy
import com.seldaro.ai.engine.LicenseProvenance
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.ModelInstallRequest
import com.seldaro.ai.engine.ModelUnsupportedFormatException
import com.seldaro.ai.engine.WasmModelUrl
import com.seldaro.ai.engine.WeightFormat

/**
 * Maps a resolved download from a dynamic source onto a [ModelInstallRequest] with
 * [IntegrityPolicy.REQUIRED].
 *
 * Refuses anything that is not GGUF and anything without a valid publisher-supplied SHA-256.
 * [licenseAcceptedAtEpochMs] is passed through as given by the caller.
 */
fun ResolvedDownload.toInstallRequest(
    entry: ModelCatalogEntry,
    licenseAcceptedAtEpochMs: Long? = null,
    task: ModelTask = ModelTask.CHAT,
): ModelInstallRequest {
    // Only the first URL with a recognised format decides the format. An empty URL list gives
    // null, which is refused below.
    val format = urls.firstNotNullOfOrNull(WeightFormat::fromUrl)
    // A null format (no URL recognised) fails this check the same way as a non-GGUF one.
    if (format != WeightFormat.GGUF) {
        throw ModelUnsupportedFormatException(
            "Dynamic sources may only install GGUF weights; '${filePath.ifBlank { modelId }}' is not one.",
        )
    }
    // A digest that is not 64 hex characters is treated as no digest at all.
    val sha256 = sha256?.takeIf { it.isHex64() } ?: throw ModelUnsupportedFormatException(
        "Refusing '$modelId': no publisher-supplied SHA-256. Integrity verification is mandatory and " +
            "there is no policy that tolerates its absence.",
    )

    // The format is written as GGUF directly, since the check above guarantees it.
    return ModelInstallRequest(
        modelId = ModelInstallId.requireValid(modelId),
        displayName = displayNameFor(entry),
        task = task,
        urls = urls.map(WasmModelUrl::resolve),
        sizeBytes = sizeBytes,
        sha256 = sha256,
        format = WeightFormat.GGUF,
        integrityPolicy = IntegrityPolicy.REQUIRED,
        license = license,
        // A source is either declaring a licence or it isn't.
        licenseSource = if (license == ModelLicense.UNKNOWN) {
            LicenseProvenance.UNDECLARED
        } else {
            LicenseProvenance.SOURCE_DECLARED
        },
        sourceId = entry.sourceId,
        sourceUrl = entry.sourceUrl,
        quantization = quantization,
        licenseAcceptedAtEpochMs = licenseAcceptedAtEpochMs,
    )
}

/** The entry's display name, with the quantization appended when one is known. */
private fun ResolvedDownload.displayNameFor(entry: ModelCatalogEntry): String =
    if (quantization.isNullOrBlank()) entry.displayName else "${entry.displayName} · $quantization"

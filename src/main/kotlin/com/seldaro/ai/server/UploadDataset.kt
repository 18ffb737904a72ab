/*
 * Stores a dataset streamed as the raw request body, checking every header before any byte is
 * read. The order is: declared length, then the size cap, then the SHA-256, then the name. Each
 * failed check throws a TrainingException carrying its HTTP status. Only after all checks pass are
 * the known dataset ids snapshotted and the body opened. The stream, expected hash and declared
 * length then go together to putDataset, whose result is returned with a status from createdOrOk.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.DatasetInfo
import com.seldaro.ai.training.FailureCodes
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.TrainingException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveChannel
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.ByteReadChannel

/**
 * PUT handler that stores a dataset sent as the raw request body.
 *
 * The body is a raw octet stream — the file's bytes, nothing else. Everything it needs comes
 * from headers:
 *
 *  - `Content-Length` — required, and checked against [TrainingRouteLimits.uploadCapBytes]
 *    before a single byte is read.
 *  - `X-Content-Sha256` — required, the file's SHA-256 as 64 hex characters.
 *  - `X-Dataset-Name` — an optional label, passed through [datasetName].
 *
 * Responds with the stored [DatasetInfo], with the status chosen by [createdOrOk] from the
 * datasets that were known before the upload.
 */
internal suspend fun TrainingController.uploadDataset(routing: RoutingContext, limits: TrainingRouteLimits) {
    // A missing, non-numeric or negative header all end in 411. For example, " 1024 " trims to
    // 1024, while "-5" or "abc" are refused.
    val declaredLength = routing.call.request.headers[HttpHeaders.ContentLength]?.trim()?.toLongOrNull()
        ?.takeIf { it >= 0 }
        ?: throw TrainingException(
            code = "upload_length_required",
            message = "an upload must declare its size in ${HttpHeaders.ContentLength}",
            hint = "send the file with Content-Length (not chunked) and X-Content-Sha256",
            retryable = false,
            status = HttpStatusCode.LengthRequired.value,
        )
    if (declaredLength > limits.uploadCapBytes) {
        // Refused here, from the header alone, before any of the body is read.
        throw TrainingException(
            code = "upload_too_large",
            message = "the upload declares $declaredLength bytes; this host accepts at most ${limits.uploadCapBytes}",
            hint = FailureCodes.remedy("upload_too_large"),
            retryable = false,
            status = HttpStatusCode.PayloadTooLarge.value,
        )
    }
    // X-Content-Sha256 wins, and x-expected-sha256 is read only when it is absent. The value is
    // trimmed and lowercased before the SHA256_HEX match, so the digest reaches putDataset in
    // lowercase. A missing or malformed value gives 400.
    val expectedSha256 = (routing.call.request.headers["X-Content-Sha256"] ?: routing.call.request.headers["x-expected-sha256"])?.trim()?.lowercase()
        ?.takeIf { it.matches(TrainingHttp.SHA256_HEX) }
        ?: throw TrainingException(
            code = "upload_hash_required",
            message = "an upload must declare its SHA-256 as 64 hex characters in X-Content-Sha256",
            hint = FailureCodes.remedy("upload_hash_required"),
            retryable = false,
            status = HttpStatusCode.BadRequest.value,
        )
    val name = datasetName(routing.call.request.headers["X-Dataset-Name"])
    // Snapshotted before putDataset, so the new id is not yet in the set createdOrOk compares
    // against.
    val preExisting = knownDatasetIds(this)

    val body: ByteReadChannel = routing.call.receiveChannel()
    // The body is handed to chunks with declaredLength, so the stream putDataset consumes is tied
    // to the size that already passed the cap check.
    val guarded = chunks(body, declaredLength)
    // putDataset gets the expected hash and length alongside the bytes.
    val dataset = putDataset(name, guarded, expectedSha256, declaredLength)
    respondTraining(routing.call, createdOrOk(preExisting, dataset.id), DatasetInfo.serializer(), dataset)
}

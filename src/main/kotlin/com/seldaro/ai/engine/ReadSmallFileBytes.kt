package com.seldaro.ai.engine

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength

/**
 * The sibling-file reader: reads a small sibling file's whole body into
 * memory. Throws [ModelHttpException] on a non-OK status and
 * [ModelUnsupportedArtifactException] when a declared `Content-Length`
 * exceeds 8388608 bytes.
 */
internal class ReadSmallFileBytes(
    private val url: String,
    private val downloader: ModelDownloader,
) {
    suspend operator fun invoke(response: HttpResponse): ByteArray {
        // Only 200 is accepted, so a 206 partial body is rejected here too.
        if (response.status != HttpStatusCode.OK) {
            throw ModelHttpException(response.status, url, downloader.retryAfterSeconds(response))
        }
        val declared = response.contentLength()
        // The 8 MiB cap checks only a declared length. A body without Content-Length is read
        // whole.
        if (declared != null && declared > 8388608L) {
            throw ModelUnsupportedArtifactException(
                "Sibling file at $url is $declared bytes, over the 8388608-byte cap."
            )
        }
        return response.body()
    }
}

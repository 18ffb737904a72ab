package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The resumable GET's body handler: checks the response status, works out the
 * server's total size and runs the `RandomAccessFile` copy block on the io
 * dispatcher.
 * Throws [ModelHttpException] on any status other than 200 or 206, and
 * [ModelShortReadException] when the body does not end at its expected size.
 */
internal class ResumableBodyHandler(
    private val existingBytes: Long,
    private val url: String,
    private val downloader: ModelDownloader,
    private val totalBytes: Long,
    private val partFile: File,
    private val onProgress: (ModelDownloadState) -> Unit,
    private val startTime: Long,
) {
    suspend operator fun invoke(response: HttpResponse) {
        // A 416 counts as "already complete" only when bytes are already on disk. On a fresh
        // request it falls through to the status check below and throws.
        if (response.status == HttpStatusCode.RequestedRangeNotSatisfiable && existingBytes > 0) {
            // The origin says the requested range starts past the end of the
            // resource: the part file already holds a complete body, so it is
            // left as is for verification.
            Logger.i("ModelDownloader", "Origin reports the resumable body is already complete; verifying it.")
            return
        }
        if (response.status != HttpStatusCode.OK && response.status != HttpStatusCode.PartialContent) {
            throw ModelHttpException(response.status, url, downloader.retryAfterSeconds(response))
        }
        val resuming = response.status == HttpStatusCode.PartialContent
        // A 200 means the server ignored the Range header: restart from zero.
        val serverTotal = if (resuming) {
            // A 206 Content-Length covers only the remaining range, so the bytes already on disk
            // are added back. For example, 1000 on disk plus 500 sent gives 1500.
            response.contentLength()?.let { existingBytes + it } ?: totalBytes
        } else {
            // With no Content-Length on a 200, the caller's expected totalBytes stands in as the
            // total.
            response.contentLength() ?: totalBytes
        }
        val channel = response.bodyAsChannel()
        val buffer = ByteArray(8192)
        // RandomAccessFile writes block, so the copy runs on the IO dispatcher rather than the
        // caller's.
        withContext(Dispatchers.IO) {
            ResumeCopyBlock(
                partFile, resuming, existingBytes, channel,
                buffer, serverTotal, url, onProgress, startTime,
            ).invoke()
        }
    }
}

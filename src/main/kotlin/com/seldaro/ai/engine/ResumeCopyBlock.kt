package com.seldaro.ai.engine

import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.RandomAccessFile

/**
 * The io-dispatcher body of the resumable [ModelDownloader] HTTP GET: copies
 * the server body into the [partFile] `RandomAccessFile`, emitting progress
 * ticks (throttled to at most one per 200 ms unless 4 MiB more have been
 * written) and a final tick at the exact file end, then checks the short-read
 * guard. [resuming] means the server honoured the Range request (206); a 200
 * restarts from a truncated file. Throws [ModelShortReadException] when a
 * known total size does not match the bytes written.
 */
internal class ResumeCopyBlock(
    private val partFile: File,
    private val resuming: Boolean,
    private val existingBytes: Long,
    private val channel: ByteReadChannel,
    private val buffer: ByteArray,
    private val serverTotal: Long,
    private val url: String,
    private val onProgress: (ModelDownloadState) -> Unit,
    private val startTime: Long,
) {
    suspend operator fun invoke() {
        RandomAccessFile(partFile, "rw").use { raf ->
            val resumeFrom = if (resuming) existingBytes else 0L
            // Truncate to exactly the resume point, so a 200 body restarts
            // from zero rather than being appended to the old bytes.
            raf.setLength(resumeFrom)
            raf.seek(resumeFrom)
            var written = resumeFrom
            // Starting at 0 makes the first chunk always emit, because now minus 0 is far past 200
            // ms.
            var lastEmitMs = 0L
            var lastEmitBytes = resumeFrom
            // Records the emitted position and reports a Downloading state.
            fun emitProgress(now: Long) {
                lastEmitMs = now
                lastEmitBytes = written
                onProgress(
                    ModelDownloadState.Downloading(
                        if (serverTotal > 0) {
                            // For example, 3 MiB written of 12 MiB gives 0.25. An unknown total
                            // (zero or less) reports 0 rather than dividing by it.
                            written.toFloat() / serverTotal
                        } else {
                            0f
                        },
                        written,
                        serverTotal,
                        ProgressEta.downloadEtaMillis(
                            resumeFrom,
                            written,
                            serverTotal,
                            now - startTime,
                        ),
                    ),
                )
            }
            // Only positive read counts are written and counted. The loop ends only once the
            // channel is closed for reading.
            while (!channel.isClosedForRead) {
                val readCount = channel.readAvailable(buffer)
                if (readCount > 0) {
                    raf.write(buffer, 0, readCount)
                    written += readCount
                    val now = System.currentTimeMillis()
                    // A tick is skipped only while both limits hold: under 200 ms and under 4 MiB
                    // (4194304 bytes) since the last emitted tick.
                    if (now - lastEmitMs < 200L &&
                        written - lastEmitBytes < 4194304L
                    ) {
                        continue
                    }
                    emitProgress(now)
                }
            }
            // This makes the last reported position equal the bytes written. It is skipped when
            // the final chunk already emitted.
            if (written != lastEmitBytes) emitProgress(System.currentTimeMillis())
            // Short-read guard: a dropped connection must not surface as a
            // completed download.
            if (serverTotal > 0 && written != serverTotal) {
                throw ModelShortReadException(url, written, serverTotal)
            }
        }
    }
}

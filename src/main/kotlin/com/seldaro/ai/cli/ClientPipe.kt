package com.seldaro.ai.cli

import java.io.InputStream

/**
 * Wraps an [InputStream] and invokes [onEof] whenever a read reports
 * end-of-stream (returns a negative value).
 */
class ClientPipe(
    private val delegate: InputStream,
    private val onEof: () -> Unit,
) : InputStream() {
    override fun read(): Int = reportEof(delegate.read())
    override fun read(b: ByteArray, off: Int, len: Int): Int = reportEof(delegate.read(b, off, len))
    override fun available(): Int = delegate.available()

    /**
     * onEof fires on every negative read, not only the first, so reading again after end-of-stream
     * calls it again.
     */
    private fun reportEof(read: Int): Int {
        if (read < 0) onEof()
        return read
    }
}

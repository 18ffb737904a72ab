package com.seldaro.ai.engine

/**
 * A single line read from a stream.
 *
 * @property value the raw line text, or null
 */
internal data class StreamLine(val value: String?)

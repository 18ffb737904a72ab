package com.seldaro.ai.engine

/** A download that delivered fewer bytes than expected. */
class ModelShortReadException(
    val url: String,
    val received: Long,
    val expected: Long,
) : Exception("Short read from $url: got $received of $expected bytes")

package com.seldaro.ai.runtime

import java.io.IOException

/** Thrown when an archive entry is refused. */
class UnsafeArchiveException(val entry: String, reason: String) :
    IOException("Refusing archive entry '$entry': $reason")

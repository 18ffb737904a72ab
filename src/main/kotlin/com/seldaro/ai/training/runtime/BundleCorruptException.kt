package com.seldaro.ai.training.runtime

import java.io.IOException

/**
 * Signals a corrupt bundle; [code] is a stable identifier for the failure.
 */
class BundleCorruptException(message: String) : IOException(message) {
    /**
     * The same value for every instance, whatever the message, so callers can match on it.
     */
    val code: String = "bundle_corrupt"
}

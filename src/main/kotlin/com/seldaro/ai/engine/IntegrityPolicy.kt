/*
 * Names the verification policies a model download can follow.
 */
package com.seldaro.ai.engine

/** How an install's download is verified: REQUIRED needs a pinned SHA-256. */
enum class IntegrityPolicy {
    REQUIRED,
}

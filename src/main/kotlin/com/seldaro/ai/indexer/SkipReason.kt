package com.seldaro.ai.indexer

/** Why a file was deliberately left out of an index pass; [label] is the text the summary shows. */
enum class SkipReason(val label: String) {
    /** Larger than [com.seldaro.ai.common.Constants.MAX_FILE_SIZE_BYTES]. */
    TOO_LARGE("too large"),
    /** Holds NUL bytes, so it is not text. */
    BINARY("binary"),
}

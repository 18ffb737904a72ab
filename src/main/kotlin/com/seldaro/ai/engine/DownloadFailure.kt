package com.seldaro.ai.engine

/**
 * Why a model download ended without a verified file.
 */
enum class DownloadFailure {
    /** The request never completed. */
    Transport,

    /** The server answered with a non-success status. */
    HttpStatus,

    /** The bytes arrived but did not match the expected digest. */
    Integrity,

    /** A URL this source cannot fetch. */
    Unsupported,

    /** The server or host is limiting the request rate. */
    RateLimited,
}

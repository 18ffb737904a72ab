/*
 * Exception for a failed model download, holding the HTTP status, the URL and an optional retry
 * delay.
 */
package com.seldaro.ai.engine

import io.ktor.http.HttpStatusCode

class ModelHttpException(
    val status: HttpStatusCode,
    val url: String,
    val retryAfterSeconds: Long? = null
) : Exception("Model download failed: HTTP ${status.value} ${status.description} from $url")

package com.seldaro.ai.engine

/**
 * Desktop/JVM resolution: there is no model proxy base, so weight URLs are used as-is.
 */
internal fun modelProxyBase(): String? = null

package com.seldaro.ai.web

/**
 * Desktop: no proxy is configured, always returns null.
 * All searches and fetches go direct.
 */
fun webProxyBase(): String? = null

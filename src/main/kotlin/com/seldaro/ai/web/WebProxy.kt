package com.seldaro.ai.web

/**
 * Pure-function proxy URL builders.
 * When a proxy base is configured, search and fetch routes through the proxy.
 */

/**
 * Builds a proxied search URL like "https://proxy.example/search?q=query".
 * If no proxy base configured, returns the direct URL unchanged.
 */
fun proxiedSearchUrl(directUrl: String, encodedQuery: String, lite: Boolean = false): String {
    // A null base means direct access, so the caller's URL is returned untouched.
    val base = webProxyBase() ?: return directUrl
    val liteParam = if (lite) "&lite=1" else ""
    // encodedQuery is inserted as is and must already be URL-encoded.
    return "$base/search?q=$encodedQuery$liteParam"
}

/**
 * Builds a proxied fetch URL like "https://proxy.example/crawl?url=encodedUrl".
 * If no proxy base configured, returns the direct URL unchanged.
 */
fun proxiedFetchUrl(targetUrl: String, encodedTargetUrl: String): String {
    val base = webProxyBase() ?: return targetUrl
    return "$base/crawl?url=$encodedTargetUrl"
}

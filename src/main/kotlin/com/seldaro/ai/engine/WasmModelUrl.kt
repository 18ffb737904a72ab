package com.seldaro.ai.engine

/**
 * Maps a model weights URL onto the model proxy base, if one is set (see [modelProxyBase]).
 *
 * With a proxy base, the URL's `https://` or `http://` prefix is stripped and the rest is
 * appended as `<base>/<host>/<path>`. Without one (or for a blank URL) the URL is returned
 * unchanged.
 */
object WasmModelUrl {
    fun resolve(url: String): String {
        if (url.isBlank()) return url
        // Trailing slashes are trimmed so the join has exactly one. A whitespace-only base counts
        // as unset.
        val base = modelProxyBase()?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return url
        val bare = url.removePrefix("https://").removePrefix("http://")
        return "$base/$bare"
    }
}

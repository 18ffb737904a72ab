/*
 * Holds remembered grants in an in-memory concurrent set, so they last only as long as the store.
 * scopeKeyFor gives the path, host or wildcard part that callers tie a grant to.
 */
package com.seldaro.ai.agent

/**
 * The "allow and remember" grants of one session: a [GrantKey] remembered here lets later calls with
 * the same key run without a prompt.
 */
class ApprovalGrantStore {
    /**
     * A concurrent set lets parallel calls check and remember at once; remembering an existing key
     * changes nothing.
     */
    private val granted = java.util.concurrent.ConcurrentHashMap.newKeySet<GrantKey>()

    fun isGranted(key: GrantKey): Boolean = key in granted

    fun remember(key: GrantKey) { granted += key }

    companion object {
        /**
         * The part of a call a grant of [scope] is tied to: nothing for [GrantScope.ProviderTool], the
         * directory of [path] for [GrantScope.ProviderToolPath], the [host] for [GrantScope.ProviderToolHost].
         */
        fun scopeKeyFor(scope: GrantScope, path: String?, host: String?): String = when (scope) {
            GrantScope.ProviderTool -> "*"
            // Backslashes become slashes and the last segment is dropped: "C:\proj\src\a.kt" gives
            // "path:C:/proj/src", while a null or slash-free path gives "path:".
            GrantScope.ProviderToolPath -> "path:" + (path?.replace('\\', '/')?.substringBeforeLast('/', "") ?: "")
            // Lowercased so case does not split grants: "Host.Example" gives "host:host.example",
            // and a null host gives "host:".
            GrantScope.ProviderToolHost -> "host:" + (host?.lowercase() ?: "")
        }
    }
}

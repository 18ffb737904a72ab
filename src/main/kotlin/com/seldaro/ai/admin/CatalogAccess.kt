package com.seldaro.ai.admin

/** How the admin model catalog should render for the current session. */
enum class CatalogAccess {
    /**
     * Default before the session's access is resolved, as in GatewayCatalogState.
     */
    Unknown,
    SignedOut,
    Forbidden,
    Granted,
}

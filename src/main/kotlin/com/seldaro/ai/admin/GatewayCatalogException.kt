/*
 * Sealed exceptions for the catalog admin surface, so a when over the subclasses can be
 * exhaustive; each carries a finished message.
 */
package com.seldaro.ai.admin

/** Errors for the gateway model-catalog admin surface. */
sealed class GatewayCatalogException(message: String) : Exception(message) {
    class NotSignedIn : GatewayCatalogException("Sign in with a platform-admin account to manage the model catalog.")
    class RequiresPlatformAdmin : GatewayCatalogException("This action requires a platform admin role.")
    /**
     * Rejected and Transport take their message verbatim from detail.
     */
    class Rejected(detail: String) : GatewayCatalogException(detail)
    class UnknownModel(modelId: String) :
        GatewayCatalogException("No catalog entry for '$modelId' — refresh the list.")
    class Transport(detail: String) : GatewayCatalogException(detail)
}

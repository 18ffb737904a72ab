/*
 * Sealed hierarchy of commerce agent failures, so a when over its six subtypes can be exhaustive
 * without an else branch.
 */
package com.seldaro.ai.commerce

sealed class CommerceAgentException(message: String) : Exception(message) {
    class NotSignedIn : CommerceAgentException("Sign in with a store-admin account to manage commerce agents.")

    class RequiresStoreAdmin : CommerceAgentException("This requires a store admin with store API access. The gate is enforced server-side.")

    class NotReversible : CommerceAgentException("This action can't be undone — it's already settled or isn't reversible.")

    /**
     * Rejected and Transport use the caller's detail unchanged as the message.
     */
    class Rejected(detail: String) : CommerceAgentException(detail)

    /**
     * The given id is embedded verbatim in the message.
     */
    class NotFound(id: String) : CommerceAgentException("No commerce record for '$id' — refresh and try again.")

    class Transport(detail: String) : CommerceAgentException(detail)
}

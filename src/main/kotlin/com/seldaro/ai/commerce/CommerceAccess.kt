/*
 * Four access states for commerce features: Unknown, SignedOut, Forbidden and Granted.
 */
package com.seldaro.ai.commerce

enum class CommerceAccess {
    Unknown,

    SignedOut,

    Forbidden,

    Granted,
}

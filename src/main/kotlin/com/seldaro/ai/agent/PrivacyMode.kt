/*
 * Declares three privacy mode constants with no attached data or behavior.
 */
package com.seldaro.ai.agent

enum class PrivacyMode {
    OFF,

    SECRETS_ONLY,

    ALL_PII,
}

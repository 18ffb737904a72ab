/*
 * Three possible outcomes of audit log access: granted, denied, or unknown.
 */
package com.seldaro.ai.policy

enum class AuditLogAccess {
    Granted,
    Denied,
    Unknown,
}

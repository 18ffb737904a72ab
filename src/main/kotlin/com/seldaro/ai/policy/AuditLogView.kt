package com.seldaro.ai.policy

import com.seldaro.ai.auth.SubscriptionTier

/** Page size for the audit list. */
const val AUDIT_LOG_PAGE_SIZE = 25

/**
 * Pure, testable helpers behind the audit-log surface. They drive the
 * feature-aware empty states, the actor & action filters, and the pagination
 * on the audit log.
 *
 * Audit-log capability is read from the entitlement feature list (with the tier
 * and plan name as fallbacks), not from a hardcoded plan list.
 */

/** The feature key read for audit-log access. */
const val AUDIT_LOG_FEATURE_KEY = "auditlog"

/** Lowercases [raw] and keeps only letters and digits, so key spellings compare equal. */
private fun normalizeFeatureKey(raw: String): String =
    raw.lowercase().filter { it.isLetterOrDigit() }

/**
 * Decides audit-log capability from the entitlements payload, falling back to
 * the tier. A Team tier always grants. With no entitlements loaded yet it is
 * [AuditLogAccess.Unknown] rather than a premature denial.
 */
fun auditLogAccess(entitlements: EntitlementSummary?, tier: SubscriptionTier?): AuditLogAccess {
    // Checked before the null test, so a Team tier grants access even before entitlements load.
    if (tier == SubscriptionTier.TEAM) return AuditLogAccess.Granted
    entitlements ?: return AuditLogAccess.Unknown
    // Normalising both sides lets spellings such as "Audit_Log", "audit-log" and "AuditLog" all
    // match "auditlog".
    val granted = entitlements.features.any { normalizeFeatureKey(it) == AUDIT_LOG_FEATURE_KEY }
    // A plan name containing "team" in any case grants access even when the feature list lacks the
    // key.
    if (granted || entitlements.planName.contains("team", ignoreCase = true)) {
        return AuditLogAccess.Granted
    }
    // Denies only once the payload reports data; otherwise the answer stays Unknown.
    return if (entitlements.hasData) AuditLogAccess.Denied else AuditLogAccess.Unknown
}

/**
 * Client-side filter over a loaded audit page, narrowing in place without a new
 * request. A null [actor] or [action] matches every entry.
 */
fun filterAuditLog(
    entries: List<AuditLogEntry>,
    actor: String? = null,
    action: String? = null,
): List<AuditLogEntry> =
    if (actor == null && action == null) entries
    else
        entries.filter { entry ->
            (actor == null || entry.actor == actor) && (action == null || entry.action == action)
        }

/** Distinct, non-blank actors present on an audit page, sorted for stable display. */
fun auditActors(entries: List<AuditLogEntry>): List<String> =
    entries.asSequence().map { it.actor }.filter { it.isNotBlank() }.distinct().sorted().toList()

/** Distinct, non-blank actions present on an audit page, sorted for stable display. */
fun auditActions(entries: List<AuditLogEntry>): List<String> =
    entries.asSequence().map { it.action }.filter { it.isNotBlank() }.distinct().sorted().toList()

/** The number of pages needed to show [total] entries at [pageSize] per page. */
fun auditPageCount(total: Int, pageSize: Int = AUDIT_LOG_PAGE_SIZE): Int =
    if (pageSize <= 0 || total <= 0) 1 else (total + pageSize - 1) / pageSize

/**
 * The slice of [entries] for zero-based [page], clamped to the valid range — safe
 * against a stale page index after a reload shrinks the set.
 */
fun <T> auditPage(entries: List<T>, page: Int, pageSize: Int = AUDIT_LOG_PAGE_SIZE): List<T> {
    if (entries.isEmpty() || pageSize <= 0) return emptyList()
    val lastPage = auditPageCount(entries.size, pageSize) - 1
    // Clamping keeps a stale index in range: with 60 entries at 25 per page there are 3 pages, so
    // page 5 becomes page 2 and starts at 50.
    val start = page.coerceIn(0, lastPage) * pageSize
    // The last page may be short; in that example it ends at 60, not 75.
    val end = minOf(start + pageSize, entries.size)
    return entries.subList(start, end)
}

/**
 * A friendly label for an action code — underscores become spaces and the first
 * letter is capitalised, while the raw code stays available for filtering.
 * Plain string helper so it is unit-testable directly.
 */
fun prettifyAuditAction(action: String): String {
    if (action.isBlank()) return "Event"
    // Trimming after the replace drops leading and trailing underscores, so "_USER_LOGIN" becomes
    // "user login" before capitalising.
    val words = action.lowercase().replace('_', ' ').trim()
    return words.replaceFirstChar { it.uppercaseChar() }
}

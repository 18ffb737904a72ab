package com.seldaro.ai.commerce

/**
 * Pure decision function: bands one action under a candidate [CommerceAgentPolicy].
 * Used both to re-band historical [AgentActionRecord]s ([replayPolicy]) and to
 * preview pending refunds as synthetic `action="refund"` candidates ([forwardWhatIf]).
 *
 * Decision order:
 *  1. `enabled == false`                                      → BLOCKED  (agent is off)
 *  2. action contains a gateable command that isn't in
 *     [CommerceAgentPolicy.allowedActions]                     → BLOCKED  (kind not permitted)
 *  3. refund with `amountMinor > maxRefundMinor > 0`           → BLOCKED  (over refund cap)
 *     coupon with `amountMinor > maxCouponDiscountMinor > 0`  → BLOCKED  (over coupon cap)
 *  4. `requiresApprovalAboveMinor > 0 && amountMinor >=
 *      requiresApprovalAboveMinor`                            → NEEDS_APPROVAL
 *  5. `autoApproveUnderMinor > 0 && amountMinor <
 *      autoApproveUnderMinor`                                  → AUTO
 *  6. otherwise                                                → NEEDS_APPROVAL
 */
fun decideAction(
    policy: CommerceAgentPolicy,
    action: String,
    amountMinor: Long,
): Pair<ReplayDecision, String> {
    if (!policy.enabled) return ReplayDecision.Blocked to "agent money actions are turned off"
    val a = action.lowercase()
    // The first entry of GATEABLE_ACTIONS found anywhere in the lowercased action wins, so
    // "partial_refund" is gated as "refund". An action matching no entry skips both the allow-list
    // and the caps.
    val gate = CommerceAgentService.GATEABLE_ACTIONS.firstOrNull { a.contains(it) }
    if (gate != null && gate !in policy.allowedActions.map { it.lowercase() }) {
        return ReplayDecision.Blocked to "\"$gate\" is not in the allowed actions"
    }
    when (gate) {
        "refund" -> if (policy.maxRefundMinor in 1..<amountMinor) {
            return ReplayDecision.Blocked to "over the ${policy.maxRefundMinor.minor()} max refund"
        }
        "coupon" -> if (policy.maxCouponDiscountMinor in 1..<amountMinor) {
            return ReplayDecision.Blocked to "over the ${policy.maxCouponDiscountMinor.minor()} max coupon discount"
        }
    }
    // The approval line is checked before auto-approve, so it wins where they overlap. With a line
    // of 10000, auto-under of 20000 and an amount of 15000, the result is NeedsApproval.
    if (policy.requiresApprovalAboveMinor > 0 && amountMinor >= policy.requiresApprovalAboveMinor) {
        return ReplayDecision.NeedsApproval to "at/above the ${policy.requiresApprovalAboveMinor.minor()} approval line"
    }
    return if (policy.autoApproveUnderMinor > 0 && amountMinor < policy.autoApproveUnderMinor) {
        ReplayDecision.Auto to "under the ${policy.autoApproveUnderMinor.minor()} auto-approve threshold"
    } else {
        ReplayDecision.NeedsApproval to "over the ${policy.autoApproveUnderMinor.minor()} auto-approve threshold"
    }
}

/** Re-band each historical action under the candidate policy. */
fun replayPolicy(policy: CommerceAgentPolicy, actions: List<AgentActionRecord>): PolicyReplayResult {
    val rows = actions.map { rec ->
        val (d, why) = decideAction(policy, rec.action, rec.amountMinor)
        PolicyReplayRow(rec.action, rec.targetId, rec.amountMinor, d, why, rec.createdAt)
    }
    return PolicyReplayResult(
        rows = rows,
        autoCount = rows.count { it.decision == ReplayDecision.Auto },
        needsApprovalCount = rows.count { it.decision == ReplayDecision.NeedsApproval },
        blockedCount = rows.count { it.decision == ReplayDecision.Blocked },
        autoMovedMinor = rows.filter { it.decision == ReplayDecision.Auto }.sumOf { it.amountMinor },
        needsApprovalMinor = rows.filter { it.decision == ReplayDecision.NeedsApproval }.sumOf { it.amountMinor },
        policyDisabled = !policy.enabled,
    )
}

/**
 * Forward what-if: take a list of returns, synthesize an `action="refund"`
 * candidate per refundable row, and band them under the candidate policy.
 *
 * Only APPROVED / RECEIVED returns with a positive amount are considered for
 * the preview; `returnsScanned` still counts every input row.
 */
fun forwardWhatIf(policy: CommerceAgentPolicy, returns: List<PendingRefundCandidate>): ForwardWhatIfResult {
    val candidates = returns.filter {
        // Status is uppercased, so "approved" and "Received" also qualify. Zero and negative
        // amounts are excluded.
        it.status.uppercase() in REFUNDABLE_RETURN_STATUSES && it.amountMinor > 0
    }
    val rows = candidates.map { c ->
        val (d, why) = decideAction(policy, "refund", c.amountMinor)
        ForwardCandidateRow(
            sourceId = c.returnId,
            sourceLabel = "Refund on ${c.status.lowercase()} return for order ${c.orderId}",
            action = "refund",
            amountMinor = c.amountMinor,
            decision = d,
            rationale = why,
        )
    }
    return ForwardWhatIfResult(
        rows = rows,
        autoCount = rows.count { it.decision == ReplayDecision.Auto },
        needsApprovalCount = rows.count { it.decision == ReplayDecision.NeedsApproval },
        blockedCount = rows.count { it.decision == ReplayDecision.Blocked },
        autoMovedMinor = rows.filter { it.decision == ReplayDecision.Auto }.sumOf { it.amountMinor },
        needsApprovalMinor = rows.filter { it.decision == ReplayDecision.NeedsApproval }.sumOf { it.amountMinor },
        policyDisabled = !policy.enabled,
        returnsScanned = returns.size,
    )
}

val REFUNDABLE_RETURN_STATUSES = setOf("APPROVED", "RECEIVED")

const val DEFAULT_CURRENCY_SYMBOL = "\u20B9"

/**
 * Locale-stable, thousands-grouped major-unit rendering of a minor-unit
 * amount. Does not use `String.format`; the symbol and fraction digits can be
 * overridden, but the integer/decimal split and the ',' group separator are
 * fixed.
 *
 * For zero-decimal currencies pass `fractionDigits = 0`.
 */
fun formatMinor(amountMinor: Long, symbol: String = DEFAULT_CURRENCY_SYMBOL, fractionDigits: Int = 2): String {
    val neg = amountMinor < 0
    // Math.abs(Long.MIN_VALUE) overflows: clamp to the largest magnitude.
    val abs = if (neg && amountMinor == Long.MIN_VALUE) Long.MAX_VALUE else kotlin.math.abs(amountMinor)
    // fractionDigits must be 18 or less for the divisor to fit a Long. Negative values act as 0.
    val divisor = pow10(fractionDigits)
    val major = abs / divisor
    val minor = abs % divisor
    val majorStr = groupThousands(major)
    val sign = if (neg) "-" else ""
    return if (fractionDigits <= 0) {
        "$sign$symbol$majorStr"
    } else {
        // Padding keeps leading zeros: 123456705 renders as "₹1,234,567.05".
        val minorStr = minor.toString().padStart(fractionDigits, '0')
        "$sign$symbol$majorStr.$minorStr"
    }
}

/**
 * Rationale text always uses the default symbol and 2 fraction digits, whatever the currency.
 */
private fun Long.minor(): String = formatMinor(this)

private fun pow10(n: Int): Long {
    var result = 1L
    repeat(n.coerceAtLeast(0)) { result *= 10L }
    return result
}

/** Group a non-negative integer's digits into 3-digit groups separated by ','. */
private fun groupThousands(value: Long): String {
    val digits = value.toString()
    if (digits.length <= 3) return digits
    // Emit the leading (length % 3) digits first, then the remaining 3-wide chunks.
    val sb = StringBuilder()
    // The leading group holds length % 3 digits. "1234567" gives head 1, so "1,234,567". A head of
    // 0 starts directly on full chunks.
    val head = digits.length % 3
    if (head > 0) {
        sb.append(digits, 0, head)
        if (digits.length > head) sb.append(',')
    }
    var i = head
    while (i < digits.length) {
        sb.append(digits, i, i + 3)
        if (i + 3 < digits.length) sb.append(',')
        i += 3
    }
    return sb.toString()
}

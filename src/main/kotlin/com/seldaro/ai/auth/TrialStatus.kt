/*
 * Derives a trial's state from an account's creation timestamp. The trial ends TRIAL_DAYS after
 * creation and stays active while that end lies after now.
 */
package com.seldaro.ai.auth

import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/** Length of the free trial counted from account creation. */
const val TRIAL_DAYS: Int = 30

/** The free trial of an account: not started (no creation date), active, or ended. */
data class TrialStatus(
    val started: Boolean,
    val isActive: Boolean,
    val daysLeft: Int,
    val endsAtIso: String?,
) {
    val hasEnded: Boolean get() = started && !isActive
}

/** Trial state from the account's ISO [createdAt] at [now]; an absent or unreadable date means not started. */
fun computeTrialStatus(createdAt: String?, now: Instant): TrialStatus {
    // A blank or unparseable date falls through to the not-started result instead of throwing.
    val created = createdAt?.takeIf { it.isNotBlank() }?.let { runCatching { Instant.parse(it) }.getOrNull() }
        ?: return TrialStatus(started = false, isActive = false, daysLeft = 0, endsAtIso = null)
    val endsAt = created + TRIAL_DAYS.days
    val left = endsAt - now
    // At exactly the end instant the remaining time is zero, which is not positive, so the trial
    // counts as ended.
    val active = left.isPositive()
    // Days left round up from whole hours. With 25 hours left, (25 + 23) / 24 gives 2. With 1 hour
    // left it gives 1.
    return TrialStatus(
        started = true,
        isActive = active,
        daysLeft = if (active) (left.inWholeHours + 23).div(24).toInt() else 0,
        endsAtIso = endsAt.toString(),
    )
}

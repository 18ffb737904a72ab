package com.seldaro.ai.agent

import com.seldaro.ai.policy.OrgPolicyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Let org-policy refresh, bounded by a 12 second timeout; null if it timed out. */
suspend fun CoroutineScope.settleOrgPolicy(orgPolicy: OrgPolicyManager): Unit? =
    withTimeoutOrNull(12_000L) {
        orgPolicy.refresh()
        // Gives a non-null result on completion, so null means only that the 12 seconds ran out.
        Unit
    }

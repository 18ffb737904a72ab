/*
 * Reloads subscription state through the repository and notifies the caller only after that
 * suspending call returns.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.auth.SubscriptionRepository

internal suspend fun refreshSubscription(
    repository: SubscriptionRepository,
    onSubscriptionUpdated: () -> Unit,
) {
    repository.refresh()
    onSubscriptionUpdated()
}

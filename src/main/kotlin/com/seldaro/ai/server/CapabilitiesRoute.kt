package com.seldaro.ai.server

import com.seldaro.ai.training.CapabilityReport
import com.seldaro.ai.training.TrainingController
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.atomic.AtomicLong

/**
 * Answers the capability report.
 *
 * A requested refresh is rate-limited under one shared budget: a thread-safe
 * timestamp the call site allocates, claimed with a compare-and-set so concurrent
 * callers can't both win the window. An over-quota request is answered without a
 * refresh and flagged `X-Seldaro-Refresh: rate_limited` so the client can tell it
 * did not get a fresh capability report.
 */
internal suspend fun TrainingController.capabilitiesRoute(
    wantsRefresh: Boolean,
    clock: () -> Long,
    lastRefreshAt: AtomicLong,
    limits: TrainingRouteLimits,
    context: RoutingContext,
) {
    val allowRefresh =
        wantsRefresh && run {
            val now = clock()
            val last = lastRefreshAt.get()
            // Long.MIN_VALUE means never refreshed and is checked first, as now minus it would
            // overflow. Interval 60000, last 1000, now 30000: within window.
            val withinWindow = last != Long.MIN_VALUE && now - last < limits.capabilitiesRefreshIntervalMillis
            // The CAS fails if another caller stored a time after the get, so only one of them
            // refreshes.
            !withinWindow && lastRefreshAt.compareAndSet(last, now)
        }
    if (wantsRefresh && !allowRefresh) context.call.response.header("X-Seldaro-Refresh", "rate_limited")
    return context.call.respondTraining(HttpStatusCode.OK, CapabilityReport.serializer(), capabilities(allowRefresh))
}

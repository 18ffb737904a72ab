/*
 * Serves the org policy as JSON. It checks the bearer token, then reads the manager's fetch flag
 * and its current policy, and nests the policy fields under "policy". A 503 is returned when no
 * manager is set.
 */
package com.seldaro.ai.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Reports the current org policy, or null when none is set. Responds 503 when no org policy
 * manager is available.
 */
internal suspend fun LocalApiServer.orgPolicyRoute(call: RoutingContext) {
    // The request id is made and the counter bumped before the auth check, so rejected calls are
    // counted too and their error responses carry an id.
    val reqId = newRequestId()
    requestCount.incrementAndGet()
    val ctx = call
    if (!requireBearer(ctx.call, reqId)) return
    val manager = orgPolicyManager
    if (manager == null) {
        respondError(ctx.call, HttpStatusCode.ServiceUnavailable, "Org policy not available", reqId); return
    }
    // The policy state is read once, so "policySet" and the nested "policy" object always describe
    // the same snapshot.
    val policy = manager.policy.value
    ctx.call.respond(buildJsonObject {
        put("id", reqId)
        // This flag is read from separate state, so it is reported apart from whether a policy is
        // present.
        put("fetched", manager.hasFetchedSuccessfully.value)
        put("policySet", policy != null)
        // With no policy, the key is written as an explicit JSON null rather than left out, so
        // clients always find a "policy" key.
        if (policy == null) put("policy", JsonNull) else {
            putJsonObject("policy") {
                put("businessId", policy.businessId)
                put("localOnlyMode", policy.localOnlyMode)
                put("byokRequired", policy.byokRequired)
                put("redactionRequired", policy.redactionRequired)
                put("retentionDays", policy.retentionDays)
                put("maxMonthlyTokens", policy.maxMonthlyTokens)
                put("perUserDailyTokens", policy.perUserDailyTokens)
                putStringListOrNull("providerAllowlist", policy.providerAllowlist)
                putStringListOrNull("modelAllowlist", policy.modelAllowlist)
            }
        }
    })
}

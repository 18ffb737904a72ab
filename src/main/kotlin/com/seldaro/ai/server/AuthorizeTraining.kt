/*
 * Answers training authorization for a call by returning requireTrainingBearer's result unchanged.
 */
package com.seldaro.ai.server

import io.ktor.server.application.ApplicationCall

internal suspend inline fun LocalApiServer.authorizeTraining(call: ApplicationCall): Boolean =
    call.requireTrainingBearer()

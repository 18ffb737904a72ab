/*
 * Installs the training routes on the given route. Most handlers go through train, which checks
 * the bearer, requires a controller and runs the route inside answerTraining. The schema paths go
 * through schema, which hands over the controller even when it is null. One lastRefreshAt value
 * lives per install and is shared by every capabilities call, and limits reach each route that
 * reads a body or starts work.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.TrainingController
import io.ktor.http.ContentType
import io.ktor.server.request.contentType
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.concurrent.atomic.AtomicLong

private const val TAG = "TrainingRoutes"

/**
 * The `/v1/train/…` routes, at the paths the remote training client calls. Each call passes the
 * bearer check first; training failures are answered in the training error envelope.
 */
internal fun LocalApiServer.installTrainingRoutes(route: Route, limits: TrainingRouteLimits = TrainingRouteLimits()) {
    val lastRefreshAt = AtomicLong(Long.MIN_VALUE)

    // Authorization runs outside answerTraining and returns on refusal, so a refused call never
    // touches the controller. A missing controller throws inside answerTraining and is answered
    // there.
    suspend fun RoutingContext.train(block: suspend TrainingController.() -> Unit) {
        if (!authorizeTraining(call)) return
        call.answerTraining(TAG) { trainingController.requireController().block() }
    }

    // Unlike train, a null controller is passed through, so the schema paths do not fail as
    // unavailable here.
    suspend fun RoutingContext.schema() {
        if (!authorizeTraining(call)) return
        call.answerTraining(TAG) { respondSchemaOrExample(trainingController, this) }
    }

    with(route) {
        get("/v1/train/capabilities") {
            // Only the exact strings 1 and true turn refresh on; TRUE, yes or an absent parameter
            // leave it off.
            val refresh = call.request.queryParameters["refresh"].let { it == "1" || it == "true" }
            // this@get hands over the routing context, since inside the block this is the
            // controller.
            train { capabilitiesRoute(refresh, System::currentTimeMillis, lastRefreshAt, limits, this@get) }
        }
        get("/v1/train/schema") { schema() }
        get("/v1/training/dataset-schema") { schema() }
        post("/v1/train/validate") { train { validateRoute(this@post, limits) } }
        post("/v1/train/jobs") { train { startRoute(this@post, limits) } }
        get("/v1/train/jobs") { train { listJobs(this@get) } }
        get("/v1/train/jobs/{id}") { train { getJob(this@get) } }
        delete("/v1/train/jobs/{id}") { train { deleteJobRoute(this@delete, limits) } }
        get("/v1/train/jobs/{id}/events") { train { pollJobEvents(this@get) } }
        get("/v1/train/jobs/{id}/stream") { train { streamJobEvents(this@get, limits) } }
        get("/v1/train/jobs/{id}/state") { train { jobStateRoute(this@get) } }
        get("/v1/train/jobs/{id}/wait") { train { waitJobRoute(this@get) } }
        get("/v1/train/jobs/{id}/metrics") { train { jobMetricsRoute(this@get) } }
        get("/v1/train/jobs/{id}/logs") { train { jobLogsRoute(this@get) } }
        post("/v1/train/jobs/{id}/cancel") { train { cancelJobRoute(this@post, limits) } }
        post("/v1/train/jobs/{id}/resume") { train { resumeJobRoute(this@post, limits) } }
        post("/v1/train/jobs/{id}/retry_export") { train { retryExportRoute(this@post, limits) } }
        post("/v1/train/jobs/{id}/retry_registration") { train { retryRegistrationRoute(this@post, limits) } }
        post("/v1/train/runtime/setup") { train { setupRuntimeRoute(this@post, limits) } }
        get("/v1/train/datasets") { train { respondDatasets(this@get) } }
        post("/v1/train/datasets") {
            // A JSON body names a file on the host; any other body is the dataset's bytes.
            val json = call.request.contentType().match(ContentType.Application.Json)
            train { if (json) addDataset(this@post, limits) else uploadDataset(this@post, limits) }
        }
        post("/v1/train/datasets/inspect") { train { respondDatasetInspection(this@post, limits) } }
        post("/v1/train/datasets/compose") { train { respondComposedDataset(this@post, limits) } }
    }
}

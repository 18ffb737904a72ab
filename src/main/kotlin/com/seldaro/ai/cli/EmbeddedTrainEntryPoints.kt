/*
 * Connects each `train` subcommand of the in-process CLI to a training controller taken from the
 * command's graph. trainRun alone starts or resumes a job and then follows its events until the
 * job settles through followToSettlement. The other entry points pass the scope's
 * TrainingCommandIo and a TrainingBindings.controller binding to the matching shared function
 * ending in Core.
 */
package com.seldaro.ai.cli

import com.seldaro.ai.training.controller.ForegroundAction
import com.seldaro.ai.training.probe.CapabilityService
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun trainRun(scope: EmbeddedCommandScope): JsonElement {
    val io = scope.trainingIo()
    // The request is read through the same io that later prints the followed events.
    val request = runRequest(io)
    // Unlike the other commands, this binds TrainingBindings.desktop. The same instance executes
    // the action and is then followed to settlement.
    val controller = TrainingBindings.desktop(scope.graph)
    // A Start sends the spec tagged with origin "cli". A Resume sends the job id and its
    // overrides.
    val flow = controller.execute(
        when (request) {
            is RunRequest.Start -> ForegroundAction.Start(request.specJson, submittedBy = SUBMITTED_BY)
            is RunRequest.Resume -> ForegroundAction.Resume(request.jobId, request.overrides)
        },
    )
    // Only a Resume knows its job id up front, so it seeds the follow and can still settle if the
    // stream names no job. A Start must learn its id from the stream. The stop notice comes from
    // foregroundStopText rather than the default text.
    return followToSettlement(
        io = io,
        controller = controller,
        handle = flow,
        resultKey = "train",
        shutdown = FollowSignal.shutdownHook(),
        knownJobId = (request as? RunRequest.Resume)?.jobId,
        disposeNotice = { foregroundStopText(controller) },
    )
}

/**
 * Like trainRun, it follows with a shutdown-hook signal, but it goes through trainWatchCore and
 * the shared controller binding.
 */
suspend fun trainWatch(scope: EmbeddedCommandScope): JsonElement = trainWatchCore(
    io = scope.trainingIo(),
    controller = TrainingBindings.controller(scope.graph),
    signal = FollowSignal.shutdownHook(),
)

/**
 * Each remaining command asks the scope for its io and binds a controller from the graph before
 * delegating.
 */
suspend fun trainList(scope: EmbeddedCommandScope): JsonElement =
    trainListCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainStatus(scope: EmbeddedCommandScope): JsonElement =
    trainStatusCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainLogs(scope: EmbeddedCommandScope): JsonElement =
    trainLogsCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainCancel(scope: EmbeddedCommandScope): JsonElement =
    trainCancelCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainResume(scope: EmbeddedCommandScope): JsonElement =
    trainResumeCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainRetry(scope: EmbeddedCommandScope): JsonElement =
    trainRetryCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

suspend fun trainDelete(scope: EmbeddedCommandScope): JsonElement =
    trainDeleteCore(scope.trainingIo(), TrainingBindings.controller(scope.graph))

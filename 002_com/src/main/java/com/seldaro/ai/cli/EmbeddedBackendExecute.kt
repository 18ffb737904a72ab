package com.seldaro.ai.cli

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.serialization.json.JsonElement

/**
 * Core dispatch: it validates the invocation, resolves the limit, boots the graph,
 * hands an [EmbeddedCommandScope] to `dispatch`, and turns the outcome into an
 * `error` or a `result` envelope.
 *
 * It returns normally in every outcome and never re-throws. The only thing it lets
 * escape is coroutine cancellation, which must propagate.
 */
internal suspend fun EmbeddedBackend.runExecute(invocation: CommandInvocation, producer: ProducerScope<CliEnvelope>) {
    val spec = invocation.spec
    val env = Envelopes(spec.id)
    // Command payloads go out as event envelopes under the same spec id.
    val emit: suspend (JsonElement) -> Unit = { payload -> producer.send(env.event(payload)) }

    // 0a. A shared usage refusal is answered before anything else.
    val misuse = invocation.sharedUsageRefusal()
    if (misuse != null) {
        producer.send(env.error(misuse))
        return
    }

    // 0b. A zero-limit answer is sent as the result without booting the graph.
    invocation.zeroLimitAnswer()?.let { zero ->
        requireListShape(kind, invocation, zero, ZERO_LIMIT)
        producer.send(env.result(zero))
        return
    }

    // 1. Commands outside IMPLEMENTED are refused.
    if (spec.id !in EmbeddedBackend.IMPLEMENTED) {
        producer.send(env.error(notImplemented(spec)))
        return
    }

    // 2. Resolve the limit: a failure becomes an error envelope, and a capped limit
    //    is reported as progress.
    val limit = try {
        resolveLimit(invocation)
    } catch (e: CliFailure) {
        producer.send(env.error(e.error))
        return
    }
    // A null limit sends no notice.
    limit?.cappedNotice()?.let { ctx.progress(it) }

    // 3. Boot the graph. A failure here becomes a boot-failure error.
    val graph = try {
        boot()
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this catch must come first; otherwise a
        // cancelled boot would be reported as a boot failure.
        throw e
    } catch (e: Exception) {
        producer.send(env.error(bootFailure(e)))
        return
    }

    // 4. Run the command through the scope.
    val scope = EmbeddedCommandScope(graph, ctx, invocation.withResolvedLimit(limit), emit)
    try {
        // The limit is annotated before the shape check, so the check sees the final result.
        val routed = annotateLimit(dispatch(spec.id, scope), limit)
        // The result must keep the shape expected for a list command.
        requireListShape(kind, invocation, routed, limit)
        producer.send(env.result(routed))
    } catch (e: CancellationException) {
        // As in boot, cancellation is rethrown before the later catches can turn it into an error
        // envelope.
        throw e
    } catch (e: CliFailure) {
        // Caught before Exception so the command's own error is kept, not wrapped as internal.
        producer.send(env.error(e.error))
    } catch (e: Exception) {
        // Any other failure becomes an `internal` error envelope.
        producer.send(
            env.error(
                CliError("internal", "`${spec.invocation}` failed: ${e.message ?: e::class.simpleName}"),
            ),
        )
    }
}

/*
 * Implements the remote CLI backend: an inner emitter turns one command invocation's output into
 * an ordered stream of envelopes, and the companion holds the command ids served remotely,
 * user-facing refusal reasons and HTTP client settings. Events go to the collector as they come,
 * and one result or error closes the stream. The emitter rejects anything after that closing
 * envelope. Sequence numbers are shared across all three envelope kinds.
 */
package com.seldaro.ai.cli

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

class RemoteBackend : CliBackend {
  override val kind = BackendKind.REMOTE

  // Writes the envelopes of one invocation in sequence order; nothing may
  // follow the terminal (result or error) envelope.
  private class Emitter(
    private val invocation: CommandInvocation,
    collector: FlowCollector<CliEnvelope>
  ) {
    private val collector = collector
    private val command = invocation.spec.id

    /**
     * Shared counter for every envelope kind, post-incremented, so two events followed by a result
     * carry seq 0, 1 and 2.
     */
    private var seq = 0

    private var terminated = false
    /**
     * Read only when the result is built, so it must be set before result() to affect annotation
     * and the list-shape check.
     */
    var limit: ResolvedLimit? = null

    suspend fun event(payload: JsonElement) {
      // A String argument does not match the member error(CliError), so this resolves to Kotlin's
      // error and throws IllegalStateException instead of emitting.
      if (terminated) error("$command emitted an event after its terminal envelope")

      collector.emit(CliEnvelope(
        kind = EnvelopeKind.EVENT,
        command = command,
        backend = BackendKind.REMOTE,
        payload = payload,
        seq = seq++
      ))
    }

    suspend fun result(payload: JsonElement?) {
      if (terminated) error("$command emitted two terminal envelopes")

      // A null payload skips both annotation and the shape check and still emits a result
      // envelope.
      val shaped = payload?.let { annotateLimit(it, limit) }
      if (shaped != null) requireListShape(BackendKind.REMOTE, invocation, shaped, limit)
      // Set only after the shape check, so if that check throws, the stream is not yet terminated
      // and an error envelope can still close it.
      terminated = true
      collector.emit(
        CliEnvelope(
        kind = EnvelopeKind.RESULT,
        command = command,
        backend = BackendKind.REMOTE,
        payload = shaped,
        seq = seq++
      ))
    }

    suspend fun error(error: CliError) {
      if (terminated) error("$command emitted two terminal envelopes")
      terminated = true
      collector.emit(CliEnvelope(
        kind = EnvelopeKind.ERROR,
        command = command,
        backend = BackendKind.REMOTE,
        error = error,
        seq = seq++
      ))
    }
  }

  companion object {
    /**
     * Seven command ids served remotely; the map below gives refusal text for the listed
     * unsupported ones.
     */
    val SUPPORTED: Set<CommandId> = setOf(
      CommandId("run.list"),
      CommandId("run.show"),
      CommandId("run.wait"),
      CommandId("run.events"),
      CommandId("arch.list"),
      CommandId("arch.show"),
      CommandId("arch.preview")
    )

    val UNSUPPORTED_WITH_REASON: Map<CommandId, String> = mapOf(
      CommandId("run.start") to "run.start is not routed over the remote bridge yet; run the agent directly, or `tch run.start` without --host.",
      CommandId("run.resume") to "run.resume is not routed over the remote bridge yet.",
      CommandId("run.cancel") to "There is no run.cancel route yet; wait for the run to finish, or stop the backend.",
      CommandId("auth.status") to "Auth status is a property of a local or sandboxed backend — it cannot be checked from here.",
      CommandId("auth.login") to "A remote backend authenticates with its own token, not one you mint locally.",
      CommandId("credentials.list") to "Credentials live on the backend that runs the agent, not on this machine.",
      CommandId("credentials.export") to "Credentials live on the backend that runs the agent; there is nothing here to export.",
      CommandId("credentials.import") to "Credentials live on the backend that runs the agent; there is nothing here to import.",
      CommandId("setup.onboard") to "Onboarding is a property of a local backend — it cannot be run from here.",
      CommandId("setup.init") to "Onboarding is a property of a local backend — it cannot be run from here.",
      CommandId("presets.list") to "Enumerating presets needs a capability route the server does not serve yet. The SSE `provider` event names the preset one run actually used.",
      CommandId("presets.get") to "The preset catalog is not exposed over the remote bridge yet.",
      CommandId("doctor") to "Diagnostics are a property of a local backend."
    )

    /** Only the connect timeout is configured on the client itself. */
    private fun HttpTimeoutConfig.configureConnectTimeout() {
      // Two seconds to establish a connection; total request duration is set per request through
      // configureRequestTimeout.
      connectTimeoutMillis = 2_000
    }

    private fun HttpClientConfig<*>.configureClient() {
      // Ktor then returns non-2xx responses instead of throwing, so callers must inspect the
      // status themselves.
      expectSuccess = false
      install(HttpTimeout) {
        configureConnectTimeout()
      }
    }

    private fun HttpTimeoutConfig.configureRequestTimeout(timeoutMs: Long) {
      requestTimeoutMillis = timeoutMs
    }

    /**
     * Prefixes the name with two dashes, so "host" becomes "--host".
     */
    private fun String.toFlag(): CharSequence = "--$this"
  }
}

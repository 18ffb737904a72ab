package com.seldaro.ai.cli

import kotlinx.serialization.json.JsonElement

/**
 * Stamps sequence, command and backend onto payloads as they are produced, so order is total and
 * comes from one counter per stream.
 */
public class Envelopes(private val command: String) {
  /**
   * Starts at 0 and rises by one per envelope of any kind; event, event, result get 0, 1, 2.
   */
  private var next: Int = 0

  public fun event(payload: JsonElement): CliEnvelope = envelope(EnvelopeKind.EVENT, payload, null)

  public fun result(payload: JsonElement): CliEnvelope = envelope(EnvelopeKind.RESULT, payload, null)

  /**
   * Errors carry no payload, and events and results carry no error.
   */
  public fun error(error: CliError): CliEnvelope = envelope(EnvelopeKind.ERROR, null, error)

  private fun envelope(kind: EnvelopeKind, payload: JsonElement?, error: CliError?) =
    CliEnvelope(
      kind = kind,
      command = command,
      // Always reported as the embedded backend.
      backend = BackendKind.EMBEDDED,
      payload = payload,
      error = error,
      seq = next++,
    )
}

package com.seldaro.ai.cli

import java.io.PrintStream

/**
 * Renders envelopes in the selected output mode: one JSON line per envelope under `--json`,
 * human-readable text otherwise.
 */
public class EnvelopeRenderer(
  private val globals: GlobalFlags,
  out: PrintStream = System.out,
  private val err: PrintStream = System.err,
) {

  /**
   * The stream human output and JSON lines go to.
   *
   * Volatile, because [handOverStdout] may swap it while another thread is rendering.
   */
  @Volatile private var out: PrintStream = out

  /** Route everything that would go to stdout to the error stream from now on. */
  public fun handOverStdout() {
    // From here on, JSON lines and human results also land on stderr.
    out = err
  }

  public fun render(envelope: CliEnvelope) {
    // Written and flushed first, so the drain is signalled only after the line is out.
    writeEnvelope(envelope)
    // Only results and errors signal the drain; events do not.
    if (envelope.kind != EnvelopeKind.EVENT) TerminalEnvelopeDrain.envelopeFlushed()
  }

  private fun writeEnvelope(envelope: CliEnvelope) {
    // JSON mode: every envelope is written to stdout as one complete line.
    if (globals.json) {
      out.println(CLI_JSON.encodeToString(CliEnvelope.serializer(), envelope))
      out.flush()
      return
    }

    // Human mode: results go to stdout; events and errors go to stderr, and events are
    // suppressed entirely under --quiet.
    when (envelope.kind) {
      EnvelopeKind.EVENT -> {
        if (globals.quiet) return
        err.println(renderHumanEvent(envelope.payload))
        err.flush()
      }
      EnvelopeKind.RESULT -> {
        val text = renderHumanResult(envelope.payload)
        // An empty result prints no blank line, but stdout is still flushed.
        if (text.isNotEmpty()) out.println(text)
        out.flush()
      }
      EnvelopeKind.ERROR -> {
        err.println(renderHumanError(envelope.error))
        err.flush()
      }
    }
  }
}

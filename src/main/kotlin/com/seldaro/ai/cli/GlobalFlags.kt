package com.seldaro.ai.cli

/** The global selection carried on the command line, before any resolution. */
public data class GlobalFlags(
  val json: Boolean = false,
  val quiet: Boolean = false,
  val verbose: Boolean = false,
  val forceBackend: BackendKind? = null,
  val endpoint: String? = null,
  val assumeYes: Boolean = false,
  val help: Boolean = false,
)

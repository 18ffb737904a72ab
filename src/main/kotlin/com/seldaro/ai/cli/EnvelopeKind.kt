package com.seldaro.ai.cli

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The class of line a stream carries. */
@Serializable
public enum class EnvelopeKind {
  /**
   * These serial names are the kind strings written into each JSON line.
   */
  @SerialName("event")
  EVENT,

  @SerialName("result")
  RESULT,

  @SerialName("error")
  ERROR,
}

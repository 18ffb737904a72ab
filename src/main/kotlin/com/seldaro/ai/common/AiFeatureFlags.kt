package com.seldaro.ai.common

/**
 * A getter instead of a const value, so every read re-evaluates it.
 */
object AiFeatureFlags {
  /** Dynamic model catalog is always disabled. */
  val dynamicModelCatalog: Boolean
    get() = false
}

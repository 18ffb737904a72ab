package com.seldaro.ai.viewmodel

import com.seldaro.ai.training.JobFailure

/** A slot that may hold a populated value, loading, failed, or not yet loaded. */
sealed interface Loadable<out T> {
  data object Idle : Loadable<Nothing>

  data object Loading : Loadable<Nothing>

  data class Ready<T>(val value: T) : Loadable<T>

  data class Failed(val failure: JobFailure) : Loadable<Nothing>

  /**
   * Null for Idle, Loading and Failed alike, so callers cannot tell those apart.
   */
  val valueOrNull: T?
    get() = (this as? Ready<T>)?.value
}

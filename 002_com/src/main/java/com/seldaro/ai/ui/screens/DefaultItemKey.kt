/*
 * A function object that returns null whatever argument it receives.
 */
package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

public object DefaultItemKey : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? = null
}

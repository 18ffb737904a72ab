/*
 * A function object that ignores its argument and always returns null.
 */
package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

public object DefaultItemContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(it: Any?): Nothing? = null
}

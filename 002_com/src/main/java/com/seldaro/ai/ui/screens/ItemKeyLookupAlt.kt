/*
 * Maps a list index to the key of the item there; bad indexes throw.
 */
package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

public class ItemKeyLookupAlt<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any {
    val item = items[index]
    return key.invoke(item)
  }
}

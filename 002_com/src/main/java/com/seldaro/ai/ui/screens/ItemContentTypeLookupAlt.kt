/*
 * Maps a list index to its item's content type; an index outside items throws.
 */
package com.seldaro.ai.ui.screens

import kotlin.jvm.functions.Function1

public class ItemContentTypeLookupAlt<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>,
) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType.invoke(item)
  }
}

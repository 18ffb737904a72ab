/*
 * A key function that returns null for every item it is given.
 */
package com.seldaro.ai.ui.screens

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

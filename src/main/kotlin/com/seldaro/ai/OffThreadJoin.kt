/*
 * Single-method functional interface, so a lambda can supply the join action.
 */
package com.seldaro.ai

internal fun interface OffThreadJoin {
    fun join()
}

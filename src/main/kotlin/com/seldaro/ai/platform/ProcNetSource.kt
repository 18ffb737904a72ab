/*
 * Supplies tcp4 and tcp6 text, either of which may be null.
 */
package com.seldaro.ai.platform

interface ProcNetSource {
    fun tcp4(): String?
    fun tcp6(): String?
}

/*
 * Holds index file and symbol counts and semantic readiness.
 */
package com.seldaro.ai.server

internal data class IndexState(val files: Long, val symbols: Long, val semanticReady: Boolean)

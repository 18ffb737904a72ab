/*
 * Appends each engine token's text to the caller's list in arrival order, ready to join after
 * collection.
 */
package com.seldaro.ai.server

import com.seldaro.ai.engine.EngineToken

import kotlinx.coroutines.flow.FlowCollector

private class CompletionTokenCollector(private val tokens: MutableList<String>) : FlowCollector<EngineToken> {
    override suspend fun emit(value: EngineToken) {
        tokens.add(value.text)
    }
}

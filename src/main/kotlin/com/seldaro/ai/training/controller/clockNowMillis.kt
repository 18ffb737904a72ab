/*
 * Exposes the clock's nowMillis as a bound function reference, so each call reads the time afresh.
 */
package com.seldaro.ai.training.controller

internal fun clockNowMillis(clock: TrainingClock): () -> Long = clock::nowMillis

/*
 * Supplies the current wall-clock time, in milliseconds since the epoch, as the default clock.
 */
package com.seldaro.ai.engine.registry

internal val defaultClock: () -> Long = { System.currentTimeMillis() }

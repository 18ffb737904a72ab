package com.seldaro.ai.engine

/**
 * Returns null when the property is unset or not a parseable integer.
 */
actual fun getEnginePortOverride(): Int? =
    System.getProperty("seldaro.engine.port")?.toIntOrNull()

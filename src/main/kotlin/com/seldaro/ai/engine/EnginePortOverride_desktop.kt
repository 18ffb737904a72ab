package com.seldaro.ai.engine

/**
 * Returns null when the property is unset or not a parseable integer.
 */
fun getEnginePortOverride(): Int? =
    System.getProperty("seldaro.engine.port")?.toIntOrNull()

/** The engine port set for this run, read on each access; `null` when none is set. */
@get:JvmName("enginePortOverrideOrNull")
val enginePortOverride: Int? get() = getEnginePortOverride()

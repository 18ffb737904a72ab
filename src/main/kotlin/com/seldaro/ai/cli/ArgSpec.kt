package com.seldaro.ai.cli

/** Positional argument `name: help`. */
data class ArgSpec(val name: String, val help: String, val optional: Boolean = false, val rest: Boolean = false)

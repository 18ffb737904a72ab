package com.seldaro.ai.training.controller

import com.seldaro.ai.training.process.ChildEnv

/**
 * The lookup upper-cases each key before reading parentEnv, so lower-case names still match.
 */
internal fun resolveHfToken(config: DesktopTrainingConfig) =
    ChildEnv.hfToken({ key -> hfTokenLookup(config, key) }, config.parentEnv)

// Looks the key up in the parent environment under its upper-case name.
internal fun hfTokenLookup(config: DesktopTrainingConfig, key: String): String? = config.parentEnv[key.uppercase()]

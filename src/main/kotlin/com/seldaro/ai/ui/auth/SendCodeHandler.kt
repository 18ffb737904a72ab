/*
 * Turns sendCode into a single-argument callback that a submit action can call.
 */
package com.seldaro.ai.ui.auth

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each call passes the same captured state holders, so sendCode's updates reach the caller's
 * state.
 */
internal fun sendCodeHandler(
    scope: CoroutineScope,
    isWorking: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    config: AuthUiConfig,
    s: AuthUiStrings,
    resendIn: MutableState<Int>,
    step: MutableState<AuthStep>,
    onError: (String) -> Unit,
): (String) -> Unit = { value -> sendCode(scope, isWorking, errorMessage, config, s, resendIn, step, onError, value) }

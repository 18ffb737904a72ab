/*
 * Gives a function returning the fixed template, no matter which back-stack entry it receives.
 */
package com.seldaro.ai.ui.navigation

import androidx.navigation.NavBackStackEntry

@Suppress("FunctionNaming")
public fun ProfileTemplate(template: String): (NavBackStackEntry) -> String = { template }

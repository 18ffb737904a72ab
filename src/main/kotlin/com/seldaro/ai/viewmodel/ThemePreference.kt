/*
 * Lists the three theme choices a user can pick: system, light, dark.
 */
package com.seldaro.ai.viewmodel

enum class ThemePreference { SYSTEM, LIGHT, DARK }

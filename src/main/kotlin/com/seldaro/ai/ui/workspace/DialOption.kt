package com.seldaro.ai.ui.workspace

// Dial-code option. code = "+CC" dial prefix, countryCode = lowercase
// ISO-3166-1 alpha-2 code, label = display text.

internal data class DialOption(val code: String, val countryCode: String, val label: String)

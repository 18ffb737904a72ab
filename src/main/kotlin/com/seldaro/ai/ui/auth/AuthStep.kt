/*
 * Names the two auth UI steps: email entry and OTP entry.
 */
package com.seldaro.ai.ui.auth

internal enum class AuthStep { EnterEmail, EnterOtp }

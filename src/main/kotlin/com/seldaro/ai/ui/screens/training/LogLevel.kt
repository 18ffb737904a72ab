package com.seldaro.ai.ui.screens.training

/** Log severity filter. */
enum class LogLevel { ALL, INFO, WARNING, ERROR }

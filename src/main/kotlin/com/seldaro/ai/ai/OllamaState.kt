package com.seldaro.ai.ai

/** What [OllamaInstallation] last found: binary absent, present but idle, or the daemon answering. */
enum class OllamaState { UNKNOWN, NOT_INSTALLED, INSTALLED_NOT_RUNNING, RUNNING }

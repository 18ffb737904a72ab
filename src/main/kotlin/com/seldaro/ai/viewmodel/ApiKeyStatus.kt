package com.seldaro.ai.viewmodel

/** State of a provider API key as the Settings key rows show it; UNKNOWN draws no pill. */
enum class ApiKeyStatus { UNKNOWN, CHECKING, VALID, INVALID }

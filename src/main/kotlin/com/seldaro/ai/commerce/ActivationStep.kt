package com.seldaro.ai.commerce

/** The three first-run steps + a terminal "agent is live" state. */
enum class ActivationStep { Activate, Preview, TurnOn, Done }

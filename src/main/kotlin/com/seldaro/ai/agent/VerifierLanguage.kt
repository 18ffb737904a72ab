/*
 * Names eight languages as plain enum constants, carrying no data or behavior.
 */
package com.seldaro.ai.agent

enum class VerifierLanguage { JSON, JS, TS, PYTHON, RUBY, BASH, GO, RUST }

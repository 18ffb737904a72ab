package com.seldaro.ai.engine.registry

/** Promotion placement. */
public enum class PromoteMode { COPY, HARDLINK_OR_COPY }

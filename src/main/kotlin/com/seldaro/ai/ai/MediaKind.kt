package com.seldaro.ai.ai

/** The kinds of media a message can carry or a provider can produce. */
enum class MediaKind { IMAGE, AUDIO, VIDEO, DOCUMENT }

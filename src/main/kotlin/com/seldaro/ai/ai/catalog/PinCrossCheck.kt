package com.seldaro.ai.ai.catalog

/** Whether a source's second statement of a file's SHA-256 matches the pinned one. */
enum class PinCrossCheck { AGREE, DISAGREE, UNAVAILABLE }

package com.seldaro.ai.web

/** Thrown when a page can't be fetched. */
class PageFetchException(message: String) : RuntimeException(message)

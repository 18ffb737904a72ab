package com.seldaro.ai.indexer

/** How a hit was produced. */
enum class SemanticMatchType { SEMANTIC, TEXT, BOTH }

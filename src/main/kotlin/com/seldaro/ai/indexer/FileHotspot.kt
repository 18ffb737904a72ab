package com.seldaro.ai.indexer

/** How many commits touched a given path. */
data class FileHotspot(val filePath: String, val changeCount: Int)

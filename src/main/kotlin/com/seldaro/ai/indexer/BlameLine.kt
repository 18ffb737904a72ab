package com.seldaro.ai.indexer

/** Attribution for a single line from `git blame`. */
data class BlameLine(
  val lineNumber: Int,
  val commitHash: String,
  val author: String,
  val timestamp: Long,
  val content: String
)

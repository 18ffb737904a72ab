package com.seldaro.ai.indexer

/** A single git commit. */
data class GitCommit(
  val hash: String,
  val authorName: String,
  val authorEmail: String,
  val timestamp: Long,
  val message: String
)

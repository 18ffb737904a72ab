/*
 * Holds one commit's metadata, touched file paths and diff text as immutable values.
 */
package com.seldaro.ai.indexer

data class GitCommitDetail(
    val hash: String,
    val subject: String,
    val body: String,
    val authorName: String,
    val authorEmail: String,
    val timestamp: Long,
    val files: List<String>,
    val diff: String
)

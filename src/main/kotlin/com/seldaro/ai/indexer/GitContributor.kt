/*
 * Pairs a contributor's name and email with their commit count.
 */
package com.seldaro.ai.indexer

data class GitContributor(
    val name: String,
    val email: String,
    val commitCount: Int
)

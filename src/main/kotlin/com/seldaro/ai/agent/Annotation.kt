/*
 * Serializable note tied to one line of a file, with author, tags, creation time and a nullable
 * resolution time.
 */
package com.seldaro.ai.agent

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Annotation(
    val id: String,
    val filePath: String,
    val line: Int,
    val author: String,
    val text: String,
    val tags: List<String>,
    val createdAt: Instant,
    val resolvedAt: Instant?
)

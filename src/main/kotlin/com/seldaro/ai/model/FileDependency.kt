package com.seldaro.ai.model

// Dependency between files
data class FileDependency(
    override val id: Long = 0,
    val sourceFileId: Long,
    val targetFileId: Long
) : Identifiable

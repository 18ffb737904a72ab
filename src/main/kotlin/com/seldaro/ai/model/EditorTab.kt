/*
 * Immutable editor tab state; new tabs default to empty, clean content.
 */
package com.seldaro.ai.model

data class EditorTab(
    val id: String,
    val title: String,
    val fullPath: String,
    val content: String = "",
    val isDirty: Boolean = false,
    val language: String? = null
)

/*
 * One dropped path, with a flag for whether it is a directory.
 */
package com.seldaro.ai.ui.screens

data class DroppedEntry(
    val path: String,
    val isDirectory: Boolean
)

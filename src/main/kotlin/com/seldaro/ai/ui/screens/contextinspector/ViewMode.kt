/*
 * Enum with two display modes, LIST and TIMELINE, and nothing else.
 */
package com.seldaro.ai.ui.screens.contextinspector

enum class ViewMode { LIST, TIMELINE }

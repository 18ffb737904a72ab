/*
 * Names the four global shortcuts as a fixed enum.
 */
package com.seldaro.ai.platform

enum class GlobalShortcut { CommandPalette, OpenProject, NewChat, GoToCode }

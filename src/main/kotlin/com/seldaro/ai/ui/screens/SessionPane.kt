/*
 * Lists the three session panes: tree, editor and chat.
 */
package com.seldaro.ai.ui.screens

internal enum class SessionPane { TREE, EDITOR, CHAT }

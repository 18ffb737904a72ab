package com.seldaro.ai.commands

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the command palette. Commands are plain data carrying their own [perform] action.
 *
 * @property id Stable identity, used to match recently used command ids.
 * @property title Primary label shown in the palette. Also drives fuzzy search.
 * @property subtitle Optional secondary line.
 * @property group Section header the command is listed under.
 * @property keywords Extra words folded into fuzzy search.
 * @property perform Runs the command.
 */
data class PaletteCommand(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val group: String,
    val icon: ImageVector? = null,
    val keywords: String = "",
    val perform: () -> Unit,
)

/*
 * Groups a badge's label text, its AiStatus and its icon vector.
 */
package com.seldaro.ai.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class StatusBadgeData(val text: String, val status: AiStatus, val icon: ImageVector)

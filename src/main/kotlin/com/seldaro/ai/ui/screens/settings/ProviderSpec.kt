package com.seldaro.ai.ui.screens.settings

import androidx.compose.ui.graphics.vector.ImageVector

/** Static metadata for a known provider. */
data class ProviderSpec(
    val id: String,
    val displayName: String,
    val shortName: String,
    val icon: ImageVector,
    val placeholder: String,
)

// Stand-in for the maker's UI library theme (com.seldaro:ui): plain Material3 colours with the brand
// seed colour given to SeldaroSDK.init as the primary colour.
package com.seldaro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.seldaro.core.network.rest.SeldaroClientConfig

@Composable
fun SeldaroTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    val seed = SeldaroClientConfig.brandSeedColor
    val scheme = if (seed == 0uL) base else base.copy(primary = Color(seed.toLong()))
    MaterialTheme(colorScheme = scheme, content = content)
}

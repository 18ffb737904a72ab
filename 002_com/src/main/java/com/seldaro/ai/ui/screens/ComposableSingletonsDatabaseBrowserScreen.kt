/*
 * Each value below is built once, when the object is first used, and the same instance is then
 * handed out on every composition. None of the blocks takes parameters or captures outside values,
 * so sharing one instance cannot show stale data.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the database browser screen
 * (filter placeholder, clear/refresh icons and paging arrows).
 */
internal object `ComposableSingletons$DatabaseBrowserScreenKt` {
    /**
     * The key gives this lambda its identity in the composition and differs from the key of every
     * other lambda here. With tracked = false, calls to this block are not recorded for later
     * invalidation.
     */
    internal val `lambda$-177519739` = composableLambdaInstance(
        key     = -177519739,
        tracked = false,
        block   = @Composable { Text("Filter rows...") }
    )

    internal val `lambda$-1854671675` = composableLambdaInstance(
        key     = -1854671675,
        tracked = false,
        block   = @Composable {
            // Clear and Refresh are forced to 18 dp, below Material 3's default icon size of 24
            // dp. The paging arrows further down keep that default.
            Icon(Icons.Default.Cancel, contentDescription = "Clear", modifier = Modifier.size(18.dp))
        }
    )

    internal val `lambda$1875505322` = composableLambdaInstance(
        key     = 1875505322,
        tracked = false,
        block   = @Composable {
            Icon(Icons.Default.Refresh, contentDescription = "Refresh", modifier = Modifier.size(18.dp))
        }
    )

    /**
     * The Previous and Next descriptions give accessibility services a label, since the arrows
     * show no visible text.
     */
    internal val `lambda$203885737` = composableLambdaInstance(
        key     = 203885737,
        tracked = false,
        block   = @Composable { Icon(Icons.Default.ChevronLeft, contentDescription = "Previous") }
    )

    internal val `lambda$-185446432` = composableLambdaInstance(
        key     = -185446432,
        tracked = false,
        block   = @Composable { Icon(Icons.Default.ChevronRight, contentDescription = "Next") }
    )
}

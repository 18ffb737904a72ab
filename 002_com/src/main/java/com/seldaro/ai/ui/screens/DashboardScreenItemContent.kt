/*
 * Renders one dashboard list item by taking the DevPath at index and showing it as a fixed-width
 * PathCard.
 */
package com.seldaro.ai.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldaro.ai.ui.navigation.SidebarItem
import com.seldaro.ai.ui.screens.dashboard.DevPath
import com.seldaro.ai.ui.screens.dashboard.PathCard

@Composable
fun DashboardScreenItemContent(
	items: List<DevPath>,
	onNavigate: (SidebarItem) -> Unit,
	itemScope: LazyItemScope,
	index: Int,
) {
	// Index must lie within items, or this lookup throws.
	val path = items[index]
	// The click lambda is remembered per onNavigate and path, so recomposition reuses it until
	// either changes.
	PathCard(
		path = path,
		modifier = Modifier.width(260.dp),
		onClick = remember(onNavigate, path) { { onNavigate(path.destination) } },
	)
}

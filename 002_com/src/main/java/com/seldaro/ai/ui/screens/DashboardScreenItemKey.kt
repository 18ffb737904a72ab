/*
 * Turns a per-DevPath key function into an index-based key lookup over items.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.dashboard.DevPath

class DashboardScreenItemKey(
	private val key: (DevPath) -> Any,
	private val items: List<DevPath>,
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any = key(items[index])
}

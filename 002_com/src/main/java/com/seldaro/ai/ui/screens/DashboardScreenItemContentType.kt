/*
 * Turns a per-DevPath content-type function into an index-based one by looking up items[index].
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.dashboard.DevPath

class DashboardScreenItemContentType(
	private val contentType: (DevPath) -> Any?,
	private val items: List<DevPath>,
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Supplies a content-type function that returns null for every DevPath.
 */
package com.seldaro.ai.ui.screens

import com.seldaro.ai.ui.screens.dashboard.DevPath

object DashboardScreenDefaultContentType : Function1<DevPath, Nothing?> {
	override fun invoke(item: DevPath): Nothing? = null
}

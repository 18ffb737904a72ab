/*
 * Light, Dark and System are singleton data objects; because the parent is sealed, a `when` over
 * them can be exhaustive.
 */
package com.seldaro.ai.ui.profile

/** The app's appearance override. */
sealed class AppAppearance {
    data object Light : AppAppearance()
    data object Dark : AppAppearance()
    data object System : AppAppearance()
}

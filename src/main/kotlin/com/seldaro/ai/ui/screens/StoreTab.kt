/*
 * Five store tabs, each holding a label equal to its name.
 */
package com.seldaro.ai.ui.screens

internal enum class StoreTab(val label: String) {
    Overview("Overview"),
    Approvals("Approvals"),
    Activity("Activity"),
    Policy("Policy"),
    Triggers("Triggers"),
}

/*
 * Keeps one shared opt-in flag: enabledFlow seeds it from Telemetry on its first call, and set
 * updates Telemetry and the flow together.
 */
package com.seldaro.ai.ui.screens.settings

import com.seldaro.ai.telemetry.Telemetry

/** Holds the live telemetry opt-in state so the Settings toggle stays reactive. */
internal object TelemetryToggle {
    private val _enabled = kotlinx.coroutines.flow.MutableStateFlow<Boolean?>(null)

    fun enabledFlow(telemetry: Telemetry): kotlinx.coroutines.flow.StateFlow<Boolean> {
        if (_enabled.value == null) _enabled.value = telemetry.isEnabled
        // The cast holds because the value is non-null after seeding, and set never stores null.
        @Suppress("UNCHECKED_CAST")
        return _enabled as kotlinx.coroutines.flow.StateFlow<Boolean>
    }

    fun set(telemetry: Telemetry, on: Boolean) {
        telemetry.isEnabled = on
        _enabled.value = on
        if (on) telemetry.track("telemetry_opt_in")
    }
}

/*
 * Contract for recording named analytics events behind an on/off switch.
 */
package com.seldaro.ai.telemetry

interface Telemetry {
    var isEnabled: Boolean
    fun track(name: String, properties: Map<String, String> = emptyMap())
}

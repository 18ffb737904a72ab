package com.seldaro.ai.platform

/** The SPKI SHA-256 pins (base64) accepted for one TLS [host]. */
data class HostPins(val host: String, val sha256Pins: List<String>)

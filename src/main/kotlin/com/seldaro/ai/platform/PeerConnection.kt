package com.seldaro.ai.platform

// A minimal description of a connection's two ends.
data class PeerConnection(
    val localPort: Int,          // local port of the accepted connection
    val remotePort: Int,         // the connecting client's port
    val localAddress: String? = null,
    val remoteAddress: String? = null,
)

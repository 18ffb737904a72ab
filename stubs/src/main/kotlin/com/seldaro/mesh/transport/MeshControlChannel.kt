// Stand-in for the maker's mesh library control channel types (com.seldaro:mesh); the program's
// WebSocket channel implements it.
package com.seldaro.mesh.transport

interface MeshControlChannel {
    /** Queues one mesh envelope, [payloadJson] being its JSON payload. */
    fun send(event: String, payloadJson: String)
}

data class MeshFrame(val event: String, val payloadJson: String)

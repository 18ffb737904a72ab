/*
 * Holds one socket entry: addresses, ports, state, uid and inode.
 */
package com.seldaro.ai.platform

data class ProcNetSocket(
    val localAddress: String,
    val localPort: Int,
    val remoteAddress: String,
    val remotePort: Int,
    val state: Int,
    val uid: Long,
    val inode: Long
)

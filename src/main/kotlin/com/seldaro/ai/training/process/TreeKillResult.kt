package com.seldaro.ai.training.process

/**
 * Outcome of stopping a process tree. The kill is [complete] only when the
 * root exited and no [survivors] remain.
 */
data class TreeKillResult(
    val rootPid: Long,
    val rootExited: Boolean,
    val killedDescendants: List<Long>,
    val survivors: List<Long>,
) {
    /**
     * killedDescendants is not checked, so an empty kill list can still be complete.
     */
    val complete: Boolean get() = rootExited && survivors.isEmpty()
}

/*
 * Calls the supervisor's treeKill and suspends until that call returns.
 */
package com.seldaro.ai.training.controller

internal class JobEngineTreeKill(private val sup: JobSupervisor) {
    suspend fun execute() {
        sup.treeKill()
    }
}

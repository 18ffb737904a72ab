/*
 * Synchronously tree-kills a managed process and returns its kill result.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.process.ManagedProcess
import com.seldaro.ai.training.process.TreeKillResult

private fun treeKillProcess(proc: ManagedProcess): TreeKillResult = proc.treeKill()

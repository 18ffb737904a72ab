/*
 * Tree-kills a managed process on the IO dispatcher, suspending the caller until the kill returns.
 */
package com.seldaro.ai.training.controller

import com.seldaro.ai.training.process.ManagedProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun failStartKill(proc: ManagedProcess) {
    withContext(Dispatchers.IO) { proc.treeKill() }
}

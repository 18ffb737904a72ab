package com.seldaro.ai

import kotlin.concurrent.thread

/**
 * Runs [block] on a new daemon thread named [name]; the returned join waits for it to finish.
 */
internal actual fun startOffCallingThread(name: String, block: () -> Unit): OffThreadJoin {
    // As a daemon, a still-running open never keeps the JVM from exiting.
    val worker = thread(isDaemon = true, name = name) { block() }
    return OffThreadJoin { worker.join() }
}

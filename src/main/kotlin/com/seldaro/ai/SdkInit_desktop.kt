package com.seldaro.ai

import com.seldaro.core.storage.DatabaseConfig
import kotlin.concurrent.thread

// Desktop: the block runs on a daemon thread named [name]; the returned handle joins that thread.
internal fun startOffCallingThread(name: String, block: () -> Unit): OffThreadJoin {
    // The thread is a daemon, so an open still running at exit does not keep the JVM alive.
    val worker = thread(isDaemon = true, name = name) { block() }
    // The join has no timeout.
    return OffThreadJoin { worker.join() }
}

// Desktop: the SDK store is opened by name at [SDK_DB_VERSION].
internal fun sdkDatabaseConfig(name: String): DatabaseConfig = DatabaseConfig(name = name, version = SDK_DB_VERSION)

package com.seldaro.ai.db

import app.cash.sqldelight.db.SqlDriver

/**
 * Central registry for the shared SqlDriver instance.
 */
object SqlDriverRegistry {
    /**
     * Volatile makes a driver assigned on one thread visible to others; it stays null until set.
     */
    @Volatile
    var driver: SqlDriver? = null
}

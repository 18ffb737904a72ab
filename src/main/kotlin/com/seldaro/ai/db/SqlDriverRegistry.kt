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
    private var driver: SqlDriver? = null

    fun getDriver(): SqlDriver? = driver

    fun setDriver(driver: SqlDriver?) {
        this.driver = driver
    }
}

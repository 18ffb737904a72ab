// Stand-in for the maker's SDK local database (com.seldaro:storage): createDb opens (and creates) the
// named SQLite file under SELDARO_HOME. The other stand-ins keep their records as files beside it.
package com.seldaro.storage.database

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.seldaro.core.storage.SdkStore

class AppDatabase private constructor() {
    private val drivers = mutableMapOf<String, SqlDriver>()

    @Synchronized
    fun createDb(name: String): SqlDriver {
        val file = SdkStore.home().also { it.mkdirs() }.resolve(name)
        return drivers.getOrPut(file.absolutePath) { open(file) }
    }

    private fun open(file: java.io.File): SqlDriver =
        JdbcSqliteDriver("jdbc:sqlite:${file.absolutePath}").also {
            // Opening the connection creates the file.
            it.getConnection()
        }

    companion object {
        private val instance by lazy { AppDatabase() }

        fun shared(): AppDatabase = instance
    }
}

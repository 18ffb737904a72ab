// Stand-in for the maker's SDK storage bindings (com.seldaro:storage).
package com.seldaro.storage.di

import com.seldaro.core.di.SdkConfigBuilder
import com.seldaro.core.storage.DatabaseConfig
import com.seldaro.storage.database.AppDatabase
import org.koin.core.module.Module
import org.koin.dsl.module

val storageModule: Module = module {
    single { AppDatabase.shared() }
}

/** Names the SDK's own local database. */
fun SdkConfigBuilder.localDatabase(config: DatabaseConfig) {
    databaseConfig = config
}

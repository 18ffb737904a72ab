// Stand-in for the maker's SDK start-up settings (com.seldaro:core).
package com.seldaro.core.app

import com.seldaro.core.constant.Environment
import com.seldaro.core.storage.DatabaseConfig

enum class PlatformType { Desktop }

data class AppStartupConfig(
    val appName: String,
    val appDescription: String = "",
    val platformType: PlatformType = PlatformType.Desktop,
    val environment: Environment = Environment.prod,
    val baseUrl: String? = null,
    val serverUrl: String? = null,
    val databaseConfig: DatabaseConfig? = null,
)

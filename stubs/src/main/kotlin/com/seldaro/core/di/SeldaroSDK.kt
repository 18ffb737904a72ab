// Stand-in for the maker's SDK entry point (com.seldaro:core): init boots Koin with the modules it
// is given and records the client settings; stop stops Koin.
package com.seldaro.core.di

import com.seldaro.core.constant.Environment
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.storage.DatabaseConfig
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.koin.dsl.module

class SdkAlreadyInitializedException : IllegalStateException("The Seldaro SDK is already initialised in this process")

/** The SDK's own bindings; the stand-ins need none. */
val coreModule: Module = module { }

object SeldaroSDK {
    /** Starts Koin; throws [SdkAlreadyInitializedException] while a Koin graph is live. */
    @Synchronized
    fun init(block: SdkConfigBuilder.() -> Unit) {
        if (GlobalContext.getOrNull() != null) throw SdkAlreadyInitializedException()
        val config = SdkConfigBuilder().apply(block)
        SeldaroClientConfig.appId = config.appId
        SeldaroClientConfig.apiBaseUrl = config.apiBaseUrl
        SeldaroClientConfig.brandSeedColor = config.brandSeedColor
        SeldaroClientConfig.env = config.env
        startKoin { modules(config.modules.toList()) }
    }

    @Synchronized
    fun stop() {
        stopKoin()
    }
}

class SdkConfigBuilder internal constructor() {
    var appId: String = ""
    var apiBaseUrl: String = ""
    var brandSeedColor: ULong = 0uL
    var env: Environment = Environment.prod
    var databaseConfig: DatabaseConfig? = null
    internal val modules = mutableListOf<Module>()

    @JvmName("withAppId")
    fun setAppId(value: String) { appId = value }

    @JvmName("withApiBaseUrl")
    fun setApiBaseUrl(value: String) { apiBaseUrl = value }

    @JvmName("withBrandSeedColor")
    fun setBrandSeedColor(value: ULong) { brandSeedColor = value }

    @JvmName("withEnv")
    fun setEnv(value: Environment) { env = value }

    fun modules(block: ModuleList.() -> Unit) {
        ModuleList(modules).block()
    }
}

class ModuleList internal constructor(private val target: MutableList<Module>) {
    operator fun Module.unaryPlus() {
        if (this !in target) target += this
    }
}

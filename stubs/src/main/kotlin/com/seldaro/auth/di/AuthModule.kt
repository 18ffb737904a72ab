// Stand-in for the maker's auth library bindings (com.seldaro:auth).
package com.seldaro.auth.di

import com.seldaro.auth.core.handler.AuthHandler
import com.seldaro.auth.features.otp.network.OtpNetwork
import org.koin.core.module.Module
import org.koin.dsl.module

val authModule: Module = module {
    single { AuthHandler.shared() }
    single { OtpNetwork.shared() }
}

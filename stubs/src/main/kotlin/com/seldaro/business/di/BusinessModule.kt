// Stand-in for the maker's business library bindings (com.seldaro:business).
package com.seldaro.business.di

import com.seldaro.business.feature.business.repository.BusinessRepository
import org.koin.core.module.Module
import org.koin.dsl.module

val businessModule: Module = module {
    single { BusinessRepository() }
}

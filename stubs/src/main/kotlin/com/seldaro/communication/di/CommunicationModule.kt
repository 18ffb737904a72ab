// Stand-in for the maker's messaging library bindings (com.seldaro:communication); the program
// calls none of its members, so it binds nothing.
package com.seldaro.communication.di

import org.koin.core.module.Module
import org.koin.dsl.module

val communicationModule: Module = module { }

// Stand-in for the maker's compute library bindings (com.seldaro:compute).
package com.seldaro.compute.di

import com.seldaro.compute.feature.job.viewModel.ComputeJobViewModel
import org.koin.core.module.Module
import org.koin.dsl.module

val computeModule: Module = module {
    factory { ComputeJobViewModel() }
}

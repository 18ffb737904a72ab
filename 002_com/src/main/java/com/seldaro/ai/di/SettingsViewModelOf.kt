package com.seldaro.ai.di

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.viewmodel.SettingsViewModel
import io.ktor.client.HttpClient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class SettingsViewModelOf : Function2<Scope, ParametersHolder, ViewModel> {

    /**
     * Credentials, settings, HTTP client and provider registry all come from the scope, so one
     * HttpClient definition serves here.
     */
    override fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ViewModel = SettingsViewModel(
        scope.get<CredentialStorage>(),
        scope.get<Settings>(),
        scope.get<HttpClient>(),
        scope.get<AIProviderRegistry>()
    )
}

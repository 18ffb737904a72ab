package com.seldaro.ai.viewmodel

import androidx.lifecycle.ViewModel
import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.platform.CredentialStorage
import io.ktor.client.HttpClient

/** The settings screens' view model: stored keys, app settings, the shared HTTP client and the providers. */
class SettingsViewModel(
    val credentialStorage: CredentialStorage,
    val settings: Settings,
    val httpClient: HttpClient,
    val providerRegistry: AIProviderRegistry,
) : ViewModel()

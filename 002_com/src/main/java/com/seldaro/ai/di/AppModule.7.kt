package com.seldaro.ai.di

import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.LocalSpecialistRouter
import com.seldaro.ai.ai.catalog.LicenseAcceptanceStore
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.engine.EngineClient
import com.seldaro.ai.engine.FIMPromptBuilder
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.ModelDownloadController
import com.seldaro.ai.engine.NoopLocalModelManager
import com.seldaro.ai.engine.SmartContextBuilder
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.integrations.AIClientConfigWriter
import com.seldaro.ai.integrations.AIClientDetector
import com.seldaro.ai.integrations.createAIClientConfigWriter
import com.seldaro.ai.integrations.createAIClientDetector
import com.seldaro.ai.platform.PlatformProvider
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

private fun provideAIClientDetector(koinScope: Scope, parameters: ParametersHolder): AIClientDetector {
    return createAIClientDetector()
}

private fun provideAIClientConfigWriter(koinScope: Scope, parameters: ParametersHolder): AIClientConfigWriter {
    return createAIClientConfigWriter()
}

/** Registers the AI client detector and config writer as root-scope singletons. */
private fun registerIntegrationDefinitions(module: Module): Unit {
    // Koin singles are created on first request, and every later lookup shares that one instance.
    module.single { provideAIClientDetector(this, it) }
    module.single { provideAIClientConfigWriter(this, it) }
    return Unit
}

private fun provideEngineClient(koinScope: Scope, parameters: ParametersHolder): EngineClient {
    return EngineClient()
}

private fun provideLocalMLProvider(koinScope: Scope, parameters: ParametersHolder): LocalMLProvider {
    // A null qualifier and null parameters select the default, unqualified EngineClient binding. A
    // missing binding throws rather than yielding null.
    val scope: Scope = koinScope
    val qualifier: Qualifier? = null
    val paramsDef: (() -> ParametersHolder)? = null
    return LocalMLProvider(scope.get(EngineClient::class, qualifier, paramsDef))
}

private fun provideFIMPromptBuilder(koinScope: Scope, parameters: ParametersHolder): FIMPromptBuilder {
    return FIMPromptBuilder()
}

private fun provideSmartContextBuilder(koinScope: Scope, parameters: ParametersHolder): SmartContextBuilder {
    val scope: Scope = koinScope
    val qualifier: Qualifier? = null
    val paramsDef: (() -> ParametersHolder)? = null
    return SmartContextBuilder(scope.get(AppDataRepository::class, qualifier, paramsDef))
}

/** Binds the no-op model manager. */
private fun provideLocalModelManager(koinScope: Scope, parameters: ParametersHolder): LocalModelManager {
    return NoopLocalModelManager()
}

private fun provideModelDownloadController(koinScope: Scope, parameters: ParametersHolder): ModelDownloadController {
    val providerScope: Scope = koinScope
    val providerQualifier: Qualifier? = null
    val providerParamsDef: (() -> ParametersHolder)? = null
    // getOrNull makes the platform provider optional. With no binding, the controller is still
    // built and only the models directory falls back.
    val provider: PlatformProvider? = providerScope.getOrNull(PlatformProvider::class, providerQualifier, providerParamsDef)

    val managerScope: Scope = koinScope
    val managerQualifier: Qualifier? = null
    val managerParamsDef: (() -> ParametersHolder)? = null
    // Unlike the two optional lookups, this one is required and throws if no LocalModelManager is
    // bound. Here it resolves to the no-op manager.
    val manager: LocalModelManager = managerScope.get(LocalModelManager::class, managerQualifier, managerParamsDef)

    val storeScope: Scope = koinScope
    val storeQualifier: Qualifier? = null
    val storeParamsDef: (() -> ParametersHolder)? = null
    // The license store is optional too. When it is not bound, null goes straight to the
    // controller.
    val store: LicenseAcceptanceStore? = storeScope.getOrNull(LicenseAcceptanceStore::class, storeQualifier, storeParamsDef)

    // Falls back to an empty models directory when no platform provider is bound.
    var modelsDir: String?
    if (provider != null) {
        modelsDir = localModelsDir(provider)
    } else {
        modelsDir = null
    }
    // This also catches a null from localModelsDir, so the controller always gets a non-null
    // directory.
    if (modelsDir == null) {
        modelsDir = ""
    }
    return ModelDownloadController(manager, store, modelsDir = modelsDir)
}

/** Routes over the models the download controller reports as installed. */
private fun provideLocalSpecialistRouter(koinScope: Scope, parameters: ParametersHolder): LocalSpecialistRouter {
    val scope: Scope = koinScope
    val qualifier: Qualifier? = null
    val paramsDef: (() -> ParametersHolder)? = null
    // The controller is resolved here only to read installed. The property is read once, when the
    // router is built.
    return LocalSpecialistRouter(scope.get<ModelDownloadController>(ModelDownloadController::class, qualifier, paramsDef).installed)
}

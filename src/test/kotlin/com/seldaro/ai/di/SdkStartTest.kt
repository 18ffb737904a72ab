/*
 * Starts the SDK twice against a temporary home. It checks that the second start keeps the same
 * Koin instance and that the SDK database file exists. Every definition in the storage, core,
 * communication and app modules must then resolve for its primary type and each secondary type
 * under its qualifier. Finally a GGUF is imported through LocalModelRegistry, and the local LLM
 * provider must list it. This shows that both share one registry through the graph.
 */
package com.seldaro.ai.di

import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.engine.registry.ImportMode
import com.seldaro.ai.engine.registry.ImportProgress
import com.seldaro.ai.engine.registry.ImportRequest
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.engine.tinyGguf
import com.seldaro.ai.initSeldaroSdk
import com.seldaro.communication.di.communicationModule
import com.seldaro.core.app.AppStartupConfig
import com.seldaro.core.di.SeldaroSDK
import com.seldaro.core.di.coreModule
import com.seldaro.core.storage.SdkStore
import com.seldaro.storage.di.storageModule
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext

class SdkStartTest {
    // Not a @TempDir: view models resolved below start their first reads in the background, and one
    // may reopen the database after the SDK stops, which JUnit's strict cleanup reports as an error.
    private val home: File = kotlin.io.path.createTempDirectory("sdk-start").toFile()

    @OptIn(KoinInternalApi::class)
    @Test
    fun `the SDK starts Koin with every module, a second start reuses the graph, and every binding resolves`() {
        System.setProperty("seldaro.home", home.absolutePath)
        try {
            initSeldaroSdk(AppStartupConfig(appName = "Seldaro AI"))
            val koin = GlobalContext.get()
            initSeldaroSdk(AppStartupConfig(appName = "Seldaro AI"))
            // The second init must reuse the running graph rather than start a new one.
            assertSame(koin, GlobalContext.get())
            assertTrue(SdkStore.home().resolve("seldaro-ai-sdk.db").isFile)

            val modules = listOf(storageModule, coreModule, communicationModule) + appModules()
            // mappings holds one entry per bound type, so a definition appears once per type.
            // distinct resolves each definition once, and the inner loop then requests each of its
            // types.
            val definitions = modules.flatMap { it.mappings.values }.map { it.beanDefinition }.distinct()
            assertTrue(definitions.isNotEmpty())
            for (definition in definitions) {
                for (type in listOf(definition.primaryType) + definition.secondaryTypes) {
                    // The resolved object is discarded; the call only has to not throw.
                    koin.get<Any>(type, definition.qualifier)
                }
            }
            // The chat's local provider lists what the bound registry holds.
            val gguf = File(home, "tiny.gguf").apply { writeBytes(tinyGguf()) }
            val id = runBlocking {
                // import emits a flow of progress. last() waits for it to finish, and the final
                // value must be Done with the new record.
                assertIs<ImportProgress.Done>(koin.get<LocalModelRegistry>().import(ImportRequest(gguf.path, ImportMode.COPY)).last()).record.id
            }
            assertEquals(listOf(id), runBlocking { koin.get<SeldaroLocalLlmProvider>().listModels() }.map { it.id })
        } finally {
            // The SDK is stopped before the home is deleted.
            SeldaroSDK.stop()
            System.clearProperty("seldaro.home")
            home.deleteRecursively()
        }
    }
}

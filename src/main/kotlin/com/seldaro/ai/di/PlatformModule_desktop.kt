package com.seldaro.ai.di

import com.seldaro.ai.training.SettingsTrainingTargetsStore
import com.seldaro.ai.training.TrainingTargetsStore
import com.seldaro.ai.training.controller.OwnerForwarder
import com.seldaro.ai.training.remote.DefaultRemoteTrainingClients
import com.seldaro.ai.training.remote.RemoteTrainingClients
import com.russhwolf.settings.Settings
import com.seldaro.ai.agent.AnnotationsFileReader
import com.seldaro.ai.agent.AnnotationsFileWriter
import com.seldaro.ai.agent.HooksFileReader
import com.seldaro.ai.agent.ToolSurfaceId
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.AIProviderManager
import com.seldaro.ai.ai.AIProviderRegistry
import com.seldaro.ai.ai.DeepSeekProvider
import com.seldaro.ai.ai.DesktopClaudeProvider
import com.seldaro.ai.ai.DesktopOpenAIProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.EngineEmbeddingProvider
import com.seldaro.ai.ai.GeminiProvider
import com.seldaro.ai.ai.GroqProvider
import com.seldaro.ai.ai.LocalMLProvider
import com.seldaro.ai.ai.MeshProvider
import com.seldaro.ai.ai.MistralProvider
import com.seldaro.ai.ai.OllamaEmbeddingProvider
import com.seldaro.ai.ai.OllamaProvider
import com.seldaro.ai.ai.SidecarOnnxEmbeddingProvider
import com.seldaro.ai.ai.SeldaroLocalLlmProvider
import com.seldaro.ai.db.DatabaseDriverFactory
import com.seldaro.ai.db.SqlDriverRegistry
import com.seldaro.ai.db.SeldaroDatabase
import com.seldaro.ai.engine.DesktopLocalModelManager
import com.seldaro.ai.engine.EngineProcessManager
import com.seldaro.ai.engine.LocalModelManager
import com.seldaro.ai.engine.localModelsDir
import com.seldaro.ai.engine.ModelDownloader
import com.seldaro.ai.engine.inference.InferenceRouter
import com.seldaro.ai.engine.registry.DesktopLocalModelRegistry
import com.seldaro.ai.engine.registry.LocalModelRegistry
import com.seldaro.ai.indexer.FileIndexer
import com.seldaro.ai.llama.DesktopLlamaEngine
import com.seldaro.ai.llama.LlamaEngine
import com.seldaro.ai.mcp.ContextProviderRegistry
import com.seldaro.ai.mcp.HttpMcpServer
import com.seldaro.ai.media.ComfyUiImageProvider
import com.seldaro.ai.mesh.DesktopMeshServingControl
import com.seldaro.ai.mesh.LocalMlEngineBridge
import com.seldaro.ai.mesh.MeshServingControl
import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.DebouncedFileWatcher
import com.seldaro.ai.platform.DesktopFileWatcher
import com.seldaro.ai.platform.DesktopPlatformProvider
import com.seldaro.ai.platform.DesktopServerControl
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.FileWatcher
import com.seldaro.ai.platform.PlatformCapabilities
import com.seldaro.ai.platform.PlatformProvider
import com.seldaro.ai.platform.ProcessRunner
import com.seldaro.ai.platform.ServerControl
import com.seldaro.ai.server.LocalApiServer
import com.seldaro.ai.training.TrainingController
import com.seldaro.ai.training.controller.DesktopTrainingConfig
import com.seldaro.ai.training.controller.DesktopTrainingController
import com.seldaro.ai.training.inference.DesktopInferenceRouter
import com.seldaro.ai.training.inference.LlamaServerSidecar
import com.seldaro.ai.training.inference.SidecarLlamaEngine
import com.seldaro.ai.training.probe.CapabilityService
import com.seldaro.ai.training.runtime.RuntimeProvisioner
import com.seldaro.ai.training.runtime.TrainingRuntimeGraph
import com.seldaro.ai.training.store.SqlModelFeedbackStore
import com.seldaro.ai.training.store.SqlTrainingJobStore
import com.seldaro.mesh.LocalEngineBridge
import com.seldaro.mesh.transport.MeshControlChannel

import java.io.File

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Each call creates a new driver. The registry and the returned database share that one driver.
 */
fun createDatabase(driverFactory: DatabaseDriverFactory): SeldaroDatabase {
    val driver = driverFactory.createDriver()
    // Publish the driver so it can be shared beyond this database instance.
    SqlDriverRegistry.setDriver(driver)
    return SeldaroDatabase(driver)
}

/**
 * Koin creates each single lazily, on its first get. Cross-module dependencies are therefore only
 * checked when that first request happens.
 */
fun platformModule(): Module = module {

    single<PlatformProvider> { DesktopPlatformProvider() }

    single<PlatformCapabilities> {
        // Any os.name containing "mac" in any case, such as "Mac OS X", gets "⌘K". A null property
        // or a name like "Windows 11" or "Linux" gets "Ctrl K".
        PlatformCapabilities.desktop.copy(
            shortcutLabel = if (System.getProperty("os.name")?.contains("mac", ignoreCase = true) == true)
                "⌘K" else "Ctrl K",
            // This module binds the local trainer (DesktopTrainingController below).
            canTrainLocally = true,
        )
    }

    // Debounced wrapper around the desktop file watcher.
    single<FileWatcher> { DebouncedFileWatcher(DesktopFileWatcher()) }

    // Expose FileSystem, CredentialStorage and ProcessRunner from PlatformProvider for injection
    single<FileSystem> { get<PlatformProvider>().fileSystem }
    single<CredentialStorage> { get<PlatformProvider>().credentialStorage }
    single<ProcessRunner> { get<PlatformProvider>().processRunner }
    single<DatabaseDriverFactory> { DatabaseDriverFactory() }

    // ── MCP HTTP server ───────────────────────────────────────────────────────
    // Protocol version and tool catalog are resolved each time the server asks for them.
    single<HttpMcpServer> {
        // The two provider lambdas resolve Settings and ToolCatalog on every call, so a changed protocol
        // version takes effect without rebuilding the server. A missing ToolCatalog yields null
        // instead of a resolution error.
        HttpMcpServer(
            toolDispatcher = get(),
            promptRegistry = get(),
            resourceProvider = get(),
            resourceCatalog = get<ContextProviderRegistry>(),
            mcpMetrics = get(),
            credentialStorage = get(),
            mcpCredentials = get(),
            sessionRegistry = get(),
            protocolVersionProvider = {
                com.seldaro.ai.mcp.McpProtocolVersion.fromPersisted(
                    get<Settings>().getStringOrNull("mcp_protocol_version")
                )
            },
            toolCatalog = { getOrNull<com.seldaro.ai.agent.ToolCatalog>() },
        )
    }

    // ── Engine lifecycle ──────────────────────────────────────────────────────
    // Single owner of the engine process, shared by ServerControl and the mesh serving control;
    // the engine serves the models in the local models directory.
    single<EngineProcessManager> { EngineProcessManager(modelDirectory = localModelsDir(get<PlatformProvider>())) }

    // ── Local HTTP API server ─────────────────────────────────────────────────
    // Receives the LOCAL_API surface tool registry plus the engine / agent dependencies.
    single<LocalApiServer> {
        // Each get() here must have a definition, or creating the server throws. Each getOrNull()
        // passes null when its type is not registered.
        LocalApiServer(
            engineClient = get(),
            contextBuilder = get(),
            fimBuilder = get(),
            credentialStorage = get(),
            // The LOCAL_API surface leaf, not the bare base catalog.
            agentToolRegistry = catalogLeafOrFallback(ToolSurfaceId.LOCAL_API),
            providerRegistry = get(),
            agentRunStore = get(),
            pendingEditsStore = get(),
            fileSystem = get(),
            repository = get(),
            embeddingRegistry = get(),
            agentRegistry = get(),
            usageRecorder = get(),
            // Optional deps — passed as null when not registered.
            hookRegistry = getOrNull<com.seldaro.ai.agent.HookRegistry>(),
            mcpCredentials = get(),
            orgPolicyManager = getOrNull<com.seldaro.ai.policy.OrgPolicyManager>(),
            selfVerifier = getOrNull<com.seldaro.ai.agent.SelfVerifier>(),
            editStagingInterceptor = getOrNull<com.seldaro.ai.agent.EditStagingInterceptor>(),
            fileIndexer = get<FileIndexer>(),
            settings = get(),
            packRegistry = getOrNull<com.seldaro.ai.packs.PackRegistry>(),
            packActivation = getOrNull<com.seldaro.ai.packs.PackActivation>(),
            trainingController = get(),
            localModelRegistry = get(),
            inferenceRouter = get(),
        )
    }

    // ── Server control ────────────────────────────────────────────────────────
    // Wraps the HTTP MCP server, the local HTTP API and the engine process.
    single<ServerControl> {
        // Receives the same singleton instances defined in this module. Start and stop act on the
        // servers and engine process that other components also hold.
        DesktopServerControl(
            mcpServer = get(),
            localApiServer = get(),
            engineProcess = get(),
            health = get(),
        )
    }

    // ── Local Model Manager ───────────────────────────────────────────────────
    // Downloads go through ModelDownloader into the local models directory; the
    // Hugging Face token is read from credential storage on demand.
    single<LocalModelManager> {
        // The model directory and credential storage are resolved once, when the manager is built.
        // The token lambda reads "huggingface_token" on each download, so a token saved after
        // startup is still used.
        val modelDir = localModelsDir(get<PlatformProvider>())
        val credentials = get<CredentialStorage>()
        DesktopLocalModelManager(
            ModelDownloader(
                httpClient = get(),
                modelDirectory = modelDir,
                huggingFaceToken = { credentials.get("huggingface_token") },
                telemetry = get(),
            )
        )
    }

    // ── Hooks file reader ─────────────────────────────────────────────────────
    single<HooksFileReader> { DesktopHooksFileReader }

    // ── Annotations store (desktop — ~/.seldaro/annotations/default.json) ────
    val annotationsFile = File(System.getProperty("user.home") ?: ".", ".seldaro/annotations/default.json")
    // The path is computed once, when the module is built, and shared by reader and writer so both
    // touch the same file. If user.home is null, the path becomes
    // "./.seldaro/annotations/default.json", relative to the working directory.
    single<AnnotationsFileReader> { DesktopAnnotationsFileReader(annotationsFile) }
    single<AnnotationsFileWriter> { DesktopAnnotationsFileWriter(annotationsFile) }

    // ── AI Providers ──────────────────────────────────────────────────────────
    // Desktop Claude and OpenAI providers read their keys from credential storage.
    single { DesktopClaudeProvider(get()) }
    single { DesktopOpenAIProvider(get()) }

    // ── Media generation providers ────────────────────────────────────────────
    // ComfyUI local HTTP API client — base URL is read from settings at call
    // time, falling back to the default local address.
    single {
        // Settings are read on every call, so editing "comfyui_base_url" applies without a
        // restart. An absent key falls back to port 8188 on the loopback address.
        ComfyUiImageProvider(
            httpClient = get(),
            baseUrlProvider = { get<Settings>().getStringOrNull("comfyui_base_url") ?: "http://127.0.0.1:8188" },
        )
    }

    // ── Local LLM ─────────────────────────────────────────────────────────────
    single<LlamaEngine> { DesktopLlamaEngine() }
    // The registry's models through the router, and each training target's models through its chat client.
    single {
        val remote = (get<RemoteTrainingClients>() as? DefaultRemoteTrainingClients)?.chatClients
        SeldaroLocalLlmProvider(get<LlamaEngine>(), get(), get(), get(), get(), remote?.let { it::forTarget })
    }

    // ── Local training ────────────────────────────────────────────────────────
    // One controller, bound as itself and as TrainingController, behind the CLI, the local API's
    // training routes and the UI.
    single<LocalModelRegistry> { DesktopLocalModelRegistry(File(localModelsDir(get<PlatformProvider>()))) }
    // A model goes to the llama-server sidecar once train setup has installed llama.cpp, else in-process.
    single<InferenceRouter> {
        val llama = get<TrainingRuntimeGraph>().llama
        val sidecar = LlamaServerSidecar(llama, File(get<TrainingRuntimeGraph>().dirs.layout().runtimeDir, "sidecar"), getOrNull())
        DesktopInferenceRouter(registry = get(), inProcess = get<LlamaEngine>(), sidecar = SidecarLlamaEngine(sidecar), toolchain = llama)
    }
    single { RuntimeProvisioner.create(settings = get<Settings>()) }
    single<CapabilityService> { get<TrainingRuntimeGraph>().capabilities }
    single {
        val platform = get<PlatformProvider>()
        val graph = get<TrainingRuntimeGraph>()
        DesktopTrainingController(
            config = DesktopTrainingConfig(
                trainingRoot = graph.dirs.root(),
                modelsDir = File(localModelsDir(platform)),
                appHome = File(platform.databasePath).absoluteFile.parentFile,
            ),
            store = SqlTrainingJobStore(get()),
            runtime = graph.runtime,
            llamaToolchain = graph.llama,
            llamaSourceBuild = graph.llama,
            registry = get(),
            feedbackStore = SqlModelFeedbackStore(get()),
            inferenceRouter = get(),
        )
    } bind TrainingController::class
    // Remote training targets: endpoints in the training_targets_json setting, tokens in
    // credential storage; one remote controller and chat client per target.
    single<TrainingTargetsStore> { SettingsTrainingTargetsStore(get(), get()) }
    single<RemoteTrainingClients> { DefaultRemoteTrainingClients(OwnerForwarder.defaultClient(), get()) }

    // Every provider in this list is resolved when the registry is first requested. Any type
    // without a definition makes that resolution throw.
    single<AIProviderRegistry> {
        AIProviderManager(
            listOf<AIProvider>(
                get<SeldaroLocalLlmProvider>(),
                get<DesktopClaudeProvider>(),
                get<DesktopOpenAIProvider>(),
                get<GeminiProvider>(),
                get<OllamaProvider>(),
                get<DeepSeekProvider>(),
                get<GroqProvider>(),
                get<MistralProvider>(),
                get<MeshProvider>(),
                get<LocalMLProvider>(),
            )
        )
    }

    // ── Embeddings ────────────────────────────────────────────────────────────
    single { SidecarOnnxEmbeddingProvider(modelsDir = localModelsDir(get<PlatformProvider>())) }

    // Registry order = priority: sidecar ONNX, then engine, then Ollama.
    single<EmbeddingProviderRegistry> {
        // The desktop flag comes from canSpawnProcesses in the capabilities above, not from the OS
        // name.
        EmbeddingProviderRegistry(
            providers = listOf(
                get<SidecarOnnxEmbeddingProvider>(),
                get<EngineEmbeddingProvider>(),
                get<OllamaEmbeddingProvider>(),
            ),
            supported = get<PlatformCapabilities>().canSpawnProcesses,
        )
    }

    // ── Multi-node mesh serving ───────────────────────────────────────────────
    // Bridges mesh workloads to the local ML provider.
    single<LocalEngineBridge> { LocalMlEngineBridge(localMl = get(), sessions = listOf("swift-engine")) }

    single<MeshServingControl> {
        DesktopMeshServingControl(
            meshControlChannel = get<MeshControlChannel>(),
            localApiBridge = get(),
            engineProcessManager = get(),
            credentialStorage = get(),
            subscriptionRepository = get(),
            settings = get(),
        )
    }
}

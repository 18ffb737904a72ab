package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.probe.HostHints
import com.seldaro.ai.training.process.ChildEnv
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.channels.ProducerScope

class LlamaCppProvisioner(
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val tools: () -> SourceBuildTools,
    private val timeouts: LlamaTimeouts,
    private val os: DesktopOs,
) : LlamaToolchain {

    /**
     * Configures and compiles the pinned llama.cpp source with CMake, then installs the built
     * binaries into the variant directory for [choice] and returns that directory.
     */
    private suspend fun buildFromSourceLocked(
        scope: ProducerScope<ProvisionProgress>,
        layout: TrainingLayout,
        pins: RuntimePins,
        choice: VariantChoice.Chosen,
        hints: HostHints,
    ): File {
        val tag = pins.llamaCpp.tag
        val source = tools()
        val cmake = source.cmake
            ?: throw ProvisionFailure(
                "llama_runtime_missing",
                "--build-llama-cpp needs cmake on PATH",
                ProvisionStep.LLAMA,
                false,
            )
        // CUDA is chosen only by the key suffix; nvcc is required only in that case.
        val cuda = choice.key.endsWith("-cuda13")
        val nvcc = if (cuda) {
            source.nvcc ?: throw ProvisionFailure(
                "llama_runtime_missing",
                "--build-llama-cpp for ${choice.key} needs the CUDA toolkit " +
                        "(/usr/local/cuda/bin/nvcc)",
                ProvisionStep.LLAMA,
                false,
            )
        } else {
            null
        }

        val src = File(sourceLocked(scope, layout, pins))
        val buildDir = layout.llamaBuildDir(tag, choice.key)
        // Target the first NVIDIA GPU's compute capability, else let CMake pick the native one.
        val arch = hints.nvidia.firstOrNull()?.computeCapability?.replace(".", "") ?: "native"

        val configure = buildList {
            addAll(listOf(cmake, "-S", src.path, "-B", buildDir.path, "-DCMAKE_BUILD_TYPE=Release"))
            addAll(listOf("-DLLAMA_CURL=OFF", "-DLLAMA_BUILD_TESTS=OFF", "-DLLAMA_BUILD_EXAMPLES=OFF"))
            if (cuda) {
                // A compute capability of "8.6" becomes "-DCMAKE_CUDA_ARCHITECTURES=86".
                addAll(
                    listOf(
                        "-DGGML_CUDA=ON",
                        "-DCMAKE_CUDA_ARCHITECTURES=$arch",
                        "-DCMAKE_CUDA_COMPILER=$nvcc",
                    ),
                )
            }
            // A key ending in "-vulkan" cannot also end in "-cuda13", so at most one GPU backend
            // is enabled.
            if (choice.key.endsWith("-vulkan")) add("-DGGML_VULKAN=ON")
        }
        val env = ChildEnv.base(parentEnv, os)

        step(scope, buildString {
            append("configuring the ${choice.key} source build")
            if (cuda) append(" (CUDA architectures $arch)")
        })
        // Configure runs with the source tree as the working directory under its own, separate
        // timeout.
        val configured = commands.run(configure, env, timeouts.configureMillis, src)
        if (!configured.succeeded) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                why(configured, "cmake configure", timeouts.configureMillis),
                ProvisionStep.LLAMA,
                false,
                configured.tail(),
            )
        }

        // All three targets go in one build call, so any one failing fails the whole step.
        step(scope, "compiling llama-server, llama-quantize and llama-perplexity (${source.jobs} jobs; this takes a while)")
        val build = listOf(
            cmake,
            "--build", buildDir.path,
            "--config", "Release",
            "-j", "${source.jobs}",
            "--target", "llama-server", "llama-quantize", "llama-perplexity",
        )
        val built = commands.run(build, env, timeouts.buildMillis, src)
        if (!built.succeeded) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                why(built, "cmake --build", timeouts.buildMillis),
                ProvisionStep.LLAMA,
                false,
                built.tail(),
            )
        }

        // Best effort: the llama-tokenize build's result is not checked.
        commands.run(
            listOf(
                cmake, "--build", buildDir.path, "--config", "Release",
                "-j", "${source.jobs}", "--target", "llama-tokenize",
            ),
            env,
            timeouts.buildMillis,
            src,
        )

        val outputDir = File(buildDir, "bin")
        // Only llama-server is checked; missing quantize or perplexity binaries do not fail
        // provisioning here.
        if (!File(outputDir, exe("llama-server")).isFile) {
            throw ProvisionFailure(
                "llama_runtime_missing",
                "the source build produced no ${exe("llama-server")} under $outputDir",
                ProvisionStep.LLAMA,
                false,
            )
        }

        // Copy the built files into a staging directory, then swap it in for the variant directory.
        val variantDir = layout.llamaVariantDir(tag, "${choice.key}-source")
        // The random suffix keeps concurrent or leftover staging directories from colliding, and
        // the shared parent keeps staging on the same filesystem as the variant directory.
        val staging = File(variantDir.parentFile, ".tmp-${choice.key}-src-${UUID.randomUUID()}")
        try {
            val bin = File(staging, "bin").apply { mkdirs() }
            File(staging, "lib").mkdirs()
            // A null listing copies nothing. Subdirectories of bin are skipped, and lib is left
            // empty.
            outputDir.listFiles()?.filter { it.isFile }?.forEach { produced ->
                Files.copy(
                    produced.toPath(),
                    File(bin, produced.name).toPath(),
                    StandardCopyOption.COPY_ATTRIBUTES,
                )
            }
            makeExecutable(bin)
            replaceDir(staging, variantDir)
        } finally {
            // Runs on success and failure alike, so a half-copied staging directory never lingers
            // beside the variant directory.
            if (staging.exists()) staging.deleteRecursively()
        }
        return variantDir
    }
}

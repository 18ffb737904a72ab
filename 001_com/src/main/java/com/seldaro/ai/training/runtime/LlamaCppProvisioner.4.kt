package com.seldaro.ai.training.runtime

import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.training.ProvisionProgress
import java.io.File
import java.util.UUID
import kotlinx.coroutines.channels.ProducerScope

class LlamaCppProvisioner : LlamaToolchain {

    // Installs the pinned llama.cpp release: downloads each archive, extracts them into a staging
    // folder, finds the server binary, moves the files into place and replaces the variant directory.
    private suspend fun ProducerScope<ProvisionProgress>.installRelease(layout: TrainingLayout, pins: RuntimePins, choice: VariantChoice.Chosen): File {
        val tag = pins.llamaCpp.tag
        val archives = listOf(choice.pins.asset) + choice.pins.companions
        // Index 0 is always the main asset, and extraction below relies on that order.
        val archiveFiles = archives.mapIndexed { index, pinned ->
            val what = if (index == 0) "llama.cpp $tag ${choice.key}"
            else "llama.cpp $tag companion ${fileName(pinned.url)}"
            step("downloading $what")
            fetch(layout, pinned, what)
        }

        val finalDir = layout.llamaVariantDir(tag, choice.key)
        val parent = finalDir.parentFile.also { it.mkdirs() }
        // The staging folder sits beside the final directory, and its random suffix keeps a
        // leftover or parallel stage from colliding.
        val stage = File(parent, ".tmp-${choice.key}-${UUID.randomUUID()}")
        try {
            val stageBin = File(stage, "bin").also { it.mkdirs() }
            val stageLib = File(stage, "lib").also { it.mkdirs() }

            step("extracting ${fileName(choice.pins.asset.url)}")
            val assetDir = File(stage, "asset")
            extract(archiveFiles[0], assetDir)
            // Takes the first server binary in a top-down walk. Everything beside it moves to bin,
            // not just the binary.
            val serverFile = assetDir.walkTopDown().firstOrNull { it.isFile && it.name == exe("llama-server") }
            val serverDir = serverFile?.parentFile
            if (serverDir == null) throw ProvisionFailure(
                "llama_runtime_missing", "the pinned ${choice.key} asset contains no ${exe("llama-server")}",
                ProvisionStep.LLAMA, false)
            moveChildren(serverDir, stageBin)

            archiveFiles.drop(1).forEachIndexed { i, companionArchive ->
                step("extracting companion ${companionArchive.name}")
                val companion = File(stage, "companion-$i")
                extract(companionArchive, companion)
                // Strips a single wrapping folder so companion files land directly in lib.
                moveChildren(unwrapSingleDir(companion), stageLib)
            }
            assetDir.deleteRecursively()
            stage.listFiles { f -> f.name.startsWith("companion-") }?.forEach(File::deleteRecursively)

            makeExecutable(stageBin)
            replaceDir(stage, finalDir)
        } finally {
            // Removes a partial stage after any failure. It is checked first because a successful
            // replace may leave no stage behind.
            if (stage.exists()) stage.deleteRecursively()
        }
        clearQuarantine(finalDir)
        return finalDir
    }

}

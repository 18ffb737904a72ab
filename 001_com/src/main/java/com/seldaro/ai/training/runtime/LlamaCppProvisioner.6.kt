package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.runtime.LlamaToolchain
import com.seldaro.ai.training.ProvisionProgress
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.process.ChildEnv
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.channels.ProducerScope

class LlamaCppProvisioner(
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val timeouts: LlamaTimeouts,
    private val clock: () -> Instant,
    private val os: DesktopOs,
) : LlamaToolchain {

    /**
     * Fetch and extract the pinned llama.cpp source, idempotently: when the stored record
     * already names this tag and archive digest and the converter is present, nothing is
     * downloaded.
     *
     * @return the extracted source directory.
     * @throws ProvisionFailure when the archive has no converter or will not extract.
     */
    private suspend fun ProducerScope<ProvisionProgress>.sourceLocked(
        layout: TrainingLayout,
        pins: RuntimePins,
    ): String {
        val tag = pins.llamaCpp.tag
        val source = pins.llamaCpp.source
        val dir = layout.llamaSrcDir(tag)

        val current = store().read().llamaSource
        // The converter check also covers a directory deleted or emptied since the record was
        // written.
        if (current != null && current.tag == tag && current.archiveSha256 == source.sha256 &&
            converterPresent(dir)
        ) {
            step("llama.cpp $tag source already extracted", touchStatus = false)
            return dir.path
        }

        step("downloading llama.cpp $tag source", touchStatus = false)
        val archive = fetch(
            layout = layout,
            asset = source,
            what = "llama.cpp $tag source",
            tarballName = "llama.cpp-$tag-src.tar.gz",
        )

        // Extract into a staging directory beside the destination; it is removed
        // whatever happens.
        val parent = dir.parentFile.also { it.mkdirs() }
        val staging = File(parent, ".tmp-src-${UUID.randomUUID()}")
        try {
            step("extracting llama.cpp $tag source", touchStatus = false)
            // Only whether stripPrefix is set matters; it strips exactly one leading path
            // component.
            extract(archive, staging, if (source.stripPrefix != null) 1 else 0)

            if (!converterPresent(staging)) {
                throw ProvisionFailure(
                    "convert_runtime_failed",
                    "the llama.cpp $tag source archive has no convert_hf_to_gguf.py / gguf-py",
                    ProvisionStep.CONVERT,
                    false,
                )
            }

            // The destination is replaced only after the converter check passes, so a bad archive
            // never overwrites a working source directory.
            replaceDir(staging, dir)
        } finally {
            // Staging is still here only when extraction or the converter check failed, or when
            // replaceDir left it behind.
            if (staging.exists()) {
                staging.deleteRecursively()
            }
        }

        // This runs only on success; when extraction or the check throws, the downloaded archive
        // is left on disk.
        archive.delete()

        val now = clock().toString()
        // The record is written only after the directory is in place, so an interrupted run
        // downloads again instead of trusting a partial extraction.
        store().update(now) { state ->
            state.copy(
                llamaSource = LlamaSourceRecord(
                    tag = tag,
                    path = dir.path,
                    archiveSha256 = source.sha256,
                    extractedAt = now,
                ),
            )
        }

        return dir.path
    }

    private fun converterPresent(dir: File): Boolean =
        File(dir, "convert_hf_to_gguf.py").isFile && File(dir, "gguf-py").isDirectory

    /**
     * Checks that every required binary is present, that `llama-server` starts and (for a
     * release build) reports the pinned build number, and that it lists the expected device.
     */
    private suspend fun verify(
        bin: File,
        lib: File,
        choice: VariantChoice.Chosen,
        build: String,
        pins: RuntimePins,
    ): Verification {
        // Every missing binary is named at once, not just the first.
        val missing = REQUIRED_BINARIES.filterNot { binary(bin, it).isFile }
        if (missing.isNotEmpty()) {
            return Verification.Failed("required llama.cpp binaries are missing: " + missing.joinToString())
        }

        val server = binary(bin, "llama-server").path
        // On duplicate keys the library-path entries win over the inherited environment.
        val env = libraryEnvFor(bin, lib).let { ChildEnv.builder(parentEnv, os).build() + it }

        val version = commands.run(listOf(server, "--version"), env, timeouts.versionMillis)
        if (!version.succeeded) {
            return Verification.Failed(
                why(version, "llama-server --version", timeouts.versionMillis) +
                    " (a missing shared library or runtime means the binary cannot load on this host)",
                tail(version),
            )
        }
        // The version line may be printed to either stream, so both are searched.
        val versionText = version.stderrTail + "\n" + version.stdout
        val versionLine = versionText.lineSequence()
            .firstOrNull { it.trim().startsWith("version:") }
            ?.trim()

        if (build == "release") {
            val expected = pins.llamaBuildNumber()
            val found = LlamaOutput.buildNumber(versionText)
            // A pin with no build number, or output with none, passes this check.
            if (expected != null && found != null && found != expected) {
                return Verification.Failed(
                    "llama-server reports build " + found + ", but the pin is " + pins.llamaCpp.tag,
                )
            }
        }

        val list = commands.run(listOf(server, "--list-devices"), env, timeouts.listDevicesMillis)
        if (!list.succeeded) {
            return Verification.Failed(
                why(list, "llama-server --list-devices", timeouts.listDevicesMillis),
                tail(list),
            )
        }
        val devices = LlamaOutput.parseDevices(list.stdout + "\n" + list.stderrTail)
        // With no expected device, any successful listing passes and no device is reported.
        val expect = choice.pins.expectDevice ?: return Verification.Ok(versionLine, null)

        val device = devices.firstOrNull { LlamaOutput.matchesExpected(expect, it) }
            ?: return Verification.Failed(
                "llama-server --list-devices shows no " + expect + " device" +
                    (
                        if (devices.isEmpty()) {
                            " (it listed none)"
                        } else {
                            " (it listed: " + devices.joinToString { it.name } + ")"
                        }
                        ),
                tail(list),
            )
        return Verification.Ok(versionLine, device)
    }
}

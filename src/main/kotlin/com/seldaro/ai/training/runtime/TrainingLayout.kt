package com.seldaro.ai.training.runtime

import com.seldaro.ai.training.controller.RunDirLayout
import java.io.File

/**
 * Canonical on-disk layout under one training root: `runtime/` (uv + Python +
 * venvs + trainer bundle + llama.cpp), `hf-home`, `bases/`, `datasets/`, `runs/`,
 * `pids/`, `tmp/`, and the owner-identity binding (`owner.lock` + `owner.json`). Pure —
 * derives paths from the root directory; only [scratchFile] touches the filesystem.
 */
data class TrainingLayout(val root: File) {

    // ── runtime ───────────────────────────────────────────────────────────
    val runtimeDir: File get() = File(root, "runtime")
    /**
     * Every path is a getter, so each read builds a new File from root. Nothing is cached, and
     * copy(root = ...) moves every path.
     */
    val runtimeJson: File get() = File(runtimeDir, "runtime.json")

    /** Exclusive runtime-provisioning lock. */
    val provisionLock: File get() = File(runtimeDir, ".provision.lock")

    /** Provision-lock metadata. */
    val provisionHolder: File get() = File(runtimeDir, ".provision.lock.json")

    /** Download scratch dir. */
    val downloadsDir: File get() = File(runtimeDir, "downloads")

    /** uv binaries, per version. */
    fun uvDir(version: String): File = File(File(runtimeDir, "uv"), version)

    /** Python installs. */
    val pythonDir: File get() = File(runtimeDir, "python")

    /** Cache dir under the runtime. Trainer HF caches live in [hfHome]. */
    val cacheDir: File get() = File(runtimeDir, "cache")

    /** Per-profile venvs. */
    val venvsDir: File get() = File(runtimeDir, "venvs")

    /** One profile venv, keyed by the first 8 chars of the lock digest. */
    fun venvDir(profile: String, lockSha256: String): File =
        File(venvsDir, "$profile-${lockSha256.take(8)}")

    /** Extracted bundle roots, keyed by version + content digest. */
    val trainerRoot: File get() = File(runtimeDir, "trainer")

    /**
     * Only the first 12 digest chars are kept. Version 2.1 with a 64-char digest gives
     * trainer/2.1-<first 12 chars>, so bundles matching in version and prefix share one dir.
     */
    fun trainerDir(version: String, treeSha256: String): File =
        File(trainerRoot, "$version-${treeSha256.take(12)}")

    /** llama.cpp per-release managed root. */
    val llamaRoot: File get() = File(runtimeDir, "llama.cpp")

    /** The llama variant dir ([tag]/[variant]). */
    fun llamaVariantDir(tag: String, variant: String): File =
        File(File(llamaRoot, tag), variant)

    /** llama.cpp source dir, keyed by the tag. */
    fun llamaSrcDir(tag: String): File = File(File(llamaRoot, tag), "src")

    /** llama.cpp build dir for a variant. */
    fun llamaBuildDir(tag: String, variant: String): File =
        File(File(llamaRoot, tag), "build-$variant")

    /** Runtime logs. */
    val logsDir: File get() = File(runtimeDir, "logs")

    // ── trainer-owned data ────────────────────────────────────────────────
    val hfHome: File get() = File(root, "hf-home")
    /**
     * These sit directly under root, outside runtime/, so no path derived from runtimeDir includes
     * them.
     */
    val basesDir: File get() = File(root, "bases")
    val datasetsDir: File get() = File(root, "datasets")
    val datasetsLock: File get() = File(datasetsDir, ".lock")
    val runsDir: File get() = File(root, "runs")
    val pidsDir: File get() = File(root, "pids")
    val tmpDir: File get() = File(root, "tmp")

    /**
     * jobId is used unchanged as a directory name.
     */
    fun run(jobId: String): RunDirLayout = RunDirLayout(File(runsDir, jobId))

    /** A fresh scratch file under tmp/. */
    fun scratchFile(prefix: String, suffix: String): File {
        // createTempFile fails if tmp/ is missing, and rejects a prefix shorter than three characters.
        tmpDir.mkdirs()
        return File.createTempFile(prefix, suffix, tmpDir)
    }

    // ── owner identity ────────────────────────────────────────────────────
    val ownerLock: File get() = File(root, "owner.lock")
    /**
     * The owner binding lives at the root beside owner.lock, not under runtime/.
     */
    val ownerJson: File get() = File(root, "owner.json")
}

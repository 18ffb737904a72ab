package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.DesktopOs
import com.seldaro.ai.training.probe.CommandRunner
import com.seldaro.ai.training.process.ChildEnv
import com.seldaro.ai.training.process.ShortRunOutput
import java.io.File
import java.nio.file.Files

/**
 * Runs uv out of process with a child environment built from the parent env.
 * Every invocation pins:
 *
 *  - isolation: UV_CACHE_DIR / UV_PYTHON_INSTALL_DIR pinned under the training
 *    layout, UV_PYTHON_DOWNLOADS=manual (only the managed CPython we provisioned
 *    resolves), UV_NO_PROGRESS to keep logs clean.
 */
class UvTool(
    val uv: File,
    private val layout: TrainingLayout,
    private val commands: CommandRunner,
    private val parentEnv: Map<String, String>,
    private val os: DesktopOs,
) {
    /** The pinned environment every uv run carries. */
    fun env(): Map<String, String> {
        val builder = ChildEnv.builder(parentEnv, os)
            .put("UV_PYTHON_INSTALL_DIR", layout.pythonDir.path)
            .put("UV_CACHE_DIR", layout.cacheDir.path)
            .put("UV_NO_PROGRESS", "1")
            .put("UV_PYTHON_DOWNLOADS", "manual") // only the provisioned CPython resolves
        // UV_LINK_MODE=copy only when cache and venvs are on different volumes;
        // within one volume uv's default link mode is kept.
        if (!sameVolume(layout.cacheDir, layout.venvsDir)) builder.put("UV_LINK_MODE", "copy")
        // env() is rebuilt on every run, so the volume check and its directory creation repeat on
        // each call.
        return builder.build()
    }

    /** A captured, short uv run. */
    suspend fun run(args: List<String>, timeoutMillis: Long): ShortRunOutput =
        commands.run(listOf(uv.path) + args, env(), timeoutMillis)

    /** Whether both directories live on the same file store; assumed true when it can't be told. */
    private fun sameVolume(a: File, b: File): Boolean = runCatching {
        // Files.getFileStore throws for a path that doesn't exist, so both directories are created
        // first. Any failure counts as the same volume, which keeps uv's default link mode.
        a.mkdirs(); b.mkdirs()
        Files.getFileStore(a.toPath()) == Files.getFileStore(b.toPath())
    }.getOrElse { true }
}

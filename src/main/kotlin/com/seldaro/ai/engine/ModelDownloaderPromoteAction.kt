package com.seldaro.ai.engine

import com.seldaro.ai.platform.Logger

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope

/**
 * Promote a fully-extracted archive to the install directory.
 *
 * Replacing an installed model: the old directory is moved aside first and only
 * deleted after the new one is in place, so a failed replace can move the old
 * copy back instead of destroying it.
 */
internal class ModelDownloaderPromoteAction(
    private val modelDir: File,
    private val downloader: ModelDownloader,
    private val modelId: String,
    private val extractDir: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var aside: File? = null
        if (modelDir.exists()) {
            // The millisecond suffix keeps aside names distinct across repeated replacements of
            // the same id.
            val asideDir = File(downloader.modelDirectory, ".tmp_delete_$modelId-${System.currentTimeMillis()}")
            try {
                moveDirectory(modelDir, asideDir)
                // Assigned only after the move succeeds, so rollback never moves a directory that
                // was never set aside.
                aside = asideDir
            } catch (e: IOException) {
                // A file inside the install is in use; unloading the model and
                // retrying is the recovery.
                throw ModelUnsupportedArtifactException(
                    "delete_failed_file_in_use: " +
                        "the installed '$modelId' could not be replaced because a file in it is in use " +
                        "(${e.message}). Unload the model and retry."
                )
            }
        }
        try {
            moveDirectory(extractDir, modelDir)
        } catch (e: IOException) {
            // Try to put the old install back before rethrowing.
            if (aside != null) {
                // A failed rollback is swallowed so that the original move error is what gets
                // rethrown.
                runCatching { moveDirectory(aside, modelDir) }
            }
            throw e
        }
        // New install is in place; remove the old copy and report what remains.
        aside?.let { old ->
            val leftovers = deleteTreeChecked(old)
            // Leftovers only produce a warning; the new install stays and no error is raised.
            if (leftovers.isNotEmpty()) {
                Logger.w(
                    "ModelDownloader",
                    "Replaced '$modelId'; ${leftovers.size} old file(s) left in ${old.path}."
                )
            }
        }
    }
}

package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.CrossProcessFileLock
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.runtime.LlamaToolchain
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

/**
 * The provisioned `llama.cpp` toolchain.
 */
class LlamaCppProvisioner(
    // Supplies the training layout lazily, on each use.
    private val layout: () -> TrainingLayout,
) : LlamaToolchain {
    companion object {
        /** Every executable a usable build must contain. */
        val REQUIRED_BINARIES = emptyList<String>()

        /**
         * The cross-process lock that serialises provisioning, on the layout's provision lock
         * file and under its provision holder.
         */
        fun provisionLock(layout: TrainingLayout) = CrossProcessFileLock(
            file = layout.provisionLock,
            options = CrossProcessFileLock.Options(holder = layout.provisionHolder),
        )

        /** The last path segment of [url] without its query, or `download` if that is blank. */
        internal fun fileName(url: String): String =
            url.substringAfterLast('/').substringBefore('?').ifBlank { "download" }

        /**
         * Unwrap the common zip layout of a SINGLE top-level directory: if [dir] contains exactly one
         * directory and nothing else, descend into it. No-op otherwise. Recursive for chains.
         */
        internal fun unwrapSingleDir(dir: File): File {
            // A null listing, from a non-directory or an I/O error, counts as empty and returns
            // dir unchanged. A root holding only "build/", which holds "bin/" and "lib/", yields
            // "build".
            val children = dir.listFiles()?.toList() ?: emptyList()
            return if (children.size == 1 && children[0].isDirectory) unwrapSingleDir(children[0]) else dir
        }

        /**
         * Recursively MERGE [from]'s contents into [to]: a directory that exists on BOTH sides is
         * merged on its contents, anything else is moved over what is there (files overwrite).
         * Entries of [to] that are not present in [from] are preserved.
         */
        internal fun moveChildren(from: File, to: File) {
            // The target is created first so the moves have a parent. The emptied source directory
            // itself is left in place.
            to.mkdirs(); from.listFiles()?.forEach { child ->
                val target = File(to, child.name)
                // Directories are merged only when both sides are directories. Every other pair is
                // moved, replacing the target.
                if (target.exists() && target.isDirectory && child.isDirectory) moveChildren(child, target)
                else Files.move(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * Swap [target] for [staging], parking the PREVIOUS tree in a sibling `.old-…` directory
         * until the swap is done, then deleting it. A failure to delete it is only logged.
         */
        internal fun replaceDir(staging: File, target: File) {
            target.parentFile?.mkdirs()
            // The old tree is moved aside first so the target name is free for the staging move,
            // and it survives until the new tree is in place. The random suffix keeps repeated
            // swaps in one parent from colliding.
            val parked = if (target.exists()) File(target.parentFile, ".old-${target.name}-${UUID.randomUUID()}").also { TrainerBundle.move(target, it) } else null
            TrainerBundle.move(staging, target)
            // A failed delete leaves the parked tree behind and is only logged, so the swap still
            // counts as done.
            parked?.takeIf { !it.deleteRecursively() }
                ?.let { Logger.w("LlamaCppProvisioner", "could not remove the previous tree $it") }
        }
    }

    /** The outcome of verifying an installed build. */
    private sealed interface Verification {
        data class Ok(val version: String?, val device: LlamaDevice?): Verification
        data class Failed(val message: String, val tail: String? = null): Verification
    }
}

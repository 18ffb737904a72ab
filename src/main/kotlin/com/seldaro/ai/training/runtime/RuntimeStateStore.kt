package com.seldaro.ai.training.runtime

import com.seldaro.ai.platform.Logger
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Reads and writes `runtime.json`, the record of how the managed runtime was installed.
 *
 * JSON via kotlinx.serialization with `ignoreUnknownKeys`, an atomic same-directory temp-file
 * rename on write, and a malformed or unreadable document treated as an absent runtime.
 */
class RuntimeStateStore(val file: File) {

    /** The recorded state, or the initial empty state when none has been written. */
    fun read(): RuntimeState {
        // A missing file, or a directory at this path, counts as "never written" and is not
        // logged.
        if (!file.isFile) return RuntimeState()
        return try {
            json.decodeFromString(RuntimeState.serializer(), file.readText(Charsets.UTF_8))
        } catch (e: SerializationException) {
            Logger.w(
                TAG,
                "runtime.json at ${file.path} is unreadable (${e.message}); treating the runtime as absent",
            )
            RuntimeState()
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization can throw this (not a SerializationException), e.g. for an
            // unknown enum value.
            Logger.w(
                TAG,
                "runtime.json at ${file.path} is unreadable (${e.message}); treating the runtime as absent",
            )
            RuntimeState()
        } catch (e: IOException) {
            Logger.w(TAG, "runtime.json at ${file.path} cannot be read: ${e.message}")
            RuntimeState()
        }
    }

    /**
     * Applies [transform] to the recorded state and persists the result atomically, stamping
     * [RuntimeState.updatedAt]. Synchronized so that concurrent updates do not read the same base
     * and overwrite each other's changes.
     */
    @Synchronized
    fun update(now: String, transform: (RuntimeState) -> RuntimeState): RuntimeState {
        // The read runs under the same lock as the write, so two updates through this instance
        // cannot start from the same base. Other instances or processes are not serialized by it.
        // A corrupt document reads as the empty state, so the transform starts from defaults and
        // this write replaces the corrupt file.
        val next = transform(read()).copy(updatedAt = now)
        writeAtomically(file, json.encodeToString(RuntimeState.serializer(), next))
        return next
    }

    companion object {
        private const val TAG = "RuntimeState"

        internal val json = Json {
            // Fields unknown to this build are skipped instead of failing the whole read.
            ignoreUnknownKeys = true
            // Write every field, including defaults and nulls.
            encodeDefaults = true
            explicitNulls = true
            prettyPrint = true
        }

        /**
         * Crash-safe write: a same-directory temp file, fsynced, then moved into place, atomically
         * where the file system supports it.
         */
        fun writeAtomically(target: File, text: String) {
            target.absoluteFile.parentFile?.mkdirs()
            // The temp file sits in the target's directory so the move is a rename within one file
            // system. The random name keeps concurrent writers from sharing a temp file.
            val tmp = File(target.absoluteFile.parentFile, ".${target.name}.${UUID.randomUUID()}.tmp")
            try {
                FileOutputStream(tmp).use { out ->
                    out.write(text.toByteArray(Charsets.UTF_8))
                    // The bytes are flushed to disk before the move, so after a crash the renamed
                    // file is never left empty or partial.
                    out.fd.sync()
                }
                try {
                    Files.move(
                        tmp.toPath(),
                        target.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (e: AtomicMoveNotSupportedException) {
                    // This fallback replacement is not atomic, and a reader may catch the target
                    // mid-replace. read() treats that case as an absent runtime.
                    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temp file no longer exists and this is a no-op. It
                // only cleans up when writing or moving failed, and that exception still
                // propagates.
                tmp.delete()
            }
        }
    }
}

/*
 * Holds the file-level steps of installing and removing models: hash validation before a download,
 * atomic version.json writes and directory moves. Removal has two steps: it renames an install
 * aside, then deletes it, so the id is freed even when files are still open. Removal reports
 * through InstallDirRemoval. The result is Absent when nothing exists, InUse when the rename fails
 * or files survive, and Removed otherwise.
 */
package com.seldaro.ai.engine

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val LOG_TAG = "ModelDownloader"

private const val MAX_SIBLING_BYTES = 8388608L

internal const val MAGIC_PROBE_BYTES = 64

/**
 * Starts with a dot, so ModelDirectoryScan, which skips dot-named folders, never lists partial
 * downloads as installs.
 */
const val PARTIAL_ROOT_NAME = ".partial"

const val PARTIAL_FILE_NAME = "model.download.part"

const val PARTIAL_SHA_PREFIX_LENGTH = 12

private const val MAX_RETRY_AFTER_SECONDS = 60L

/** Hex chars of the expected sha kept in a partial directory name ([partialDirName]). */
private const val VERSION_LABEL_LENGTH = 12

private const val HASH_PREFIX_LENGTH = 12

private const val PROGRESS_EMIT_INTERVAL_MS = 200L

private const val PROGRESS_EMIT_BYTES = 4194304L

/**
 * Guards a download against a bogus [sha256] before anything is installed.
 *
 * Throws [SecurityException] unless [sha256] is a 64-char hex digest that is not the
 * all-zeros placeholder.
 */
fun requireVerifiableHash(modelId: String, sha256: String) {
    // Upper and lower hex both pass; 64 hex chars are the 256 bits of a SHA-256 digest, so a
    // 63-char or 'g'-containing value is rejected here.
    val looksLikeDigest = sha256.length == 64 && sha256.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
    if (!looksLikeDigest) {
        // The exception names the model id and echoes the rejected value.
        throw SecurityException(
            "Refusing to install '$modelId': sha256 '$sha256' is not a 64-char hex digest. " +
                "Run scripts/pin-catalog-hashes.py --write to pin the real value.",
        )
    }
    // An all-zeros placeholder is well-formed but pins nothing: reject it outright.
    if (sha256.all { it == '0' }) {
        throw SecurityException(
            "Refusing to install '$modelId': sha256 is the all-zeros placeholder, which used to disable " +
                "verification entirely. Run scripts/pin-catalog-hashes.py --write.",
        )
    }
}

/** The JSON `version.json` is serialized and parsed with; tolerant of unknown fields. */
val VersionJson = Json {
    // Unknown keys are skipped, so a version.json carrying fields this VersionInfo lacks still
    // parses.
    ignoreUnknownKeys = true
    // Output is indented, so version.json is written across several lines.
    prettyPrint = true
}

/**
 * Writes `version.json` inside [dir] atomically: [VersionInfo] is serialized to a temp file
 * beside it, then renamed into place. A crash mid-write therefore leaves the previous file
 * intact (or none at all) rather than a truncated one.
 */
fun writeVersionJson(dir: java.io.File, info: VersionInfo) {
    val target = java.io.File(dir, "version.json")
    // The temp file sits in the same directory so the move stays on one filesystem, where
    // ATOMIC_MOVE can succeed; a leftover temp from an earlier crash is simply overwritten.
    val temporary = java.io.File(dir, "version.json.tmp")
    // The full JSON is on disk in the temp file before the move, so the target only ever holds a
    // complete document.
    temporary.writeText(VersionJson.encodeToString(info))
    // If the filesystem refuses an atomic move, the catch retries with a plain replacing move. Any
    // other move failure propagates and leaves version.json.tmp behind.
    try {
        java.nio.file.Files.move(
            temporary.toPath(),
            target.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        )
    } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
        // Without ATOMIC_MOVE the replace is not guaranteed to be atomic on this filesystem.
        java.nio.file.Files.move(
            temporary.toPath(),
            target.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        )
    }
}

/**
 * Moves [from] to [to] atomically where the filesystem allows it.
 *
 * `Files.move` throws when the move cannot be done, so a refused move surfaces as an error.
 */
fun moveDirectory(from: File, to: File) {
    // An existing destination or a missing source makes either move throw; nothing is overwritten.
    try {
        // No REPLACE_EXISTING, so an existing [to] makes the move throw rather than overwrite it.
        java.nio.file.Files.move(
            from.toPath(),
            to.toPath(),
            java.nio.file.StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
        // The filesystem cannot move atomically; fall back to a plain move.
        java.nio.file.Files.move(from.toPath(), to.toPath())
    }
}

/**
 * Deletes [root] and reports what survived, instead of swallowing it.
 *
 * `deleteRecursively` returns a boolean and drops the failures, so the manual walk checks
 * every file and directory it removes, and reports the paths it could not.
 *
 * A return value rather than an exception: callers handle a model still being held as a
 * normal outcome rather than as an unexpected one.
 */
fun deleteTreeChecked(root: File): List<String> {
    // A missing root has nothing left over, so it returns an empty list, just as a complete delete
    // does.
    if (!root.exists()) return emptyList()
    val remaining = mutableListOf<String>()
    // Bottom-up deletes children before their directory; a directory holding a survivor fails too
    // and is listed along with it.
    root.walkBottomUp().forEach { entry ->
        val gone = entry.delete()
        // A failed delete whose path is already gone counts as removed.
        if (!gone && entry.exists()) remaining += entry.path
    }
    // An empty list means everything was removed. Otherwise the paths come in walk order, children
    // before their directories.
    return remaining
}

/** Prefix on a delete's staging directory. */
const val DELETE_STAGING_PREFIX = ".tmp_delete_"

/**
 * Removes [id]'s install directory from [modelsRoot].
 *
 * The whole tree is first renamed into a staging directory in one filesystem op; if that
 * fails the tree is untouched. Otherwise the id's name is free and `deleteTreeChecked`
 * either empties the staging tree or reports what survived.
 *
 * [epochMs] is supplied by the caller so the staging-name derivation is deterministic and testable.
 */
fun removeInstallDirectory(modelsRoot: File, id: String, epochMs: Long): InstallDirRemoval {
    val dir = File(modelsRoot, id)
    // Absent is returned before any rename, so deleting a model that has no directory touches
    // nothing.
    if (!dir.exists()) return InstallDirRemoval.Absent
    // Pick a staging name that no earlier delete has left behind.
    var staging = File(modelsRoot, "$DELETE_STAGING_PREFIX$id-$epochMs")
    var suffix = 1
    // With epochMs 1000 and id qwen, an existing .tmp_delete_qwen-1000 leads to
    // .tmp_delete_qwen-1000-1, then -2, until a free name is found. The leading dot keeps these
    // folders out of ModelDirectoryScan.
    while (staging.exists()) staging = File(modelsRoot, "$DELETE_STAGING_PREFIX$id-$epochMs-${suffix++}")
    // Only IOException becomes InUse; other exceptions from the move propagate to the caller.
    try {
        // The staging name was just checked to be free, so the move never replaces an earlier
        // staging tree.
        moveDirectory(dir, staging)
    } catch (e: java.io.IOException) {
        // A failed whole-tree rename moved nothing — the directory is still at [dir].
        return InstallDirRemoval.InUse(
            message = "'$id' could not be removed: a file in it is in use (${e.message}). " +
                "Unload the model in chat first, then try again.",
            leftovers = listOf(dir.path),
        )
    }
    // From here the id's name is free, and any survivors stay under [staging], not under [dir].
    val survived = deleteTreeChecked(staging)
    // The id's directory is already gone at this point, so a new install can reuse the name even
    // when survivors remain under staging.
    return if (survived.isEmpty()) {
        InstallDirRemoval.Removed
    } else {
        // survived.size counts directories as well as files, because a directory holding a
        // survivor also fails to delete.
        InstallDirRemoval.InUse(
            message = "'$id' was unregistered but ${survived.size} file(s) could not be deleted because " +
                "they are in use; they are in ${staging.path} and will be cleaned up on the next delete.",
            leftovers = survived,
        )
    }
}

/** Partial-download directory name: the model id plus a prefix of the lowercased expected sha. */
fun partialDirName(modelId: String, expectedSha: String): String =
    "${modelId}__${expectedSha.lowercase().take(VERSION_LABEL_LENGTH)}"

/** The first [n] bytes of this file, fewer when it is shorter. */
internal fun File.readHead(n: Int): ByteArray = inputStream().use { it.readNBytes(n) }

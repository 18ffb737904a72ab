package com.seldaro.ai.platform

import com.seldaro.ai.ai.MediaKind
import java.awt.FileDialog
import java.awt.Frame
import java.io.FilenameFilter
import java.util.Locale
import javax.swing.SwingUtilities
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Desktop ImagePicker actual: a native (AWT) open-file dialog. It's shown via
// `SwingUtilities.invokeLater`, which is safe to call from any thread, and the result is handed
// back to the suspended caller.
fun imagePickerSupported(): Boolean = true

/**
 * Resumes exactly once from the EDT block, with null for a cancel, a name the check rejects or a
 * failed read.
 */
suspend fun pickImage(): PickedImage? = suspendCancellableCoroutine { cont ->
    // Marshal the AWT dialog onto the Swing EDT no matter which thread pickImage() was called from.
    SwingUtilities.invokeLater {
        val dialog = FileDialog(null as Frame?, "Select an image", FileDialog.LOAD)
        // Both the filenameFilter AND the returned-file type check below gate non-image picks.
        dialog.filenameFilter = FilenameFilter { _, name -> mediaTypeForName(name) != null }
        dialog.isVisible = true   // blocks until the user picks a file or cancels
        val dir = dialog.directory
        val file = dialog.file   // null on cancel
        // The returned name is classified again, and the media type comes from the name actually
        // chosen.
        val mediaType = file?.let(::mediaTypeForName)
        val image = if (dir == null || file == null || mediaType == null) null else {
            // A read failure becomes null instead of throwing inside the EDT callback, so the
            // resume below still runs.
            runCatching { java.io.File(dir, file).readBytes() }
                .getOrNull()?.let { PickedImage(it, mediaType) }
        }
        cont.resume(image)
    }
}

suspend fun readImageFile(path: String): PickedImage? {
    // Extension gate first (no I/O) — same allowlist the picker uses, so a drop of a non-image is
    // rejected without even touching the filesystem.
    val mediaType = mediaTypeForName(path) ?: return null
    // The blocking read runs on ioDispatcher, and any exception is logged and turned into null.
    return withContext(ioDispatcher) {
        runCatching {
            val file = java.io.File(path)
            // A directory, a missing path, or anything that isn't a regular file gets no bytes.
            if (!file.isFile) null else PickedImage(file.readBytes(), mediaType)
        }.onFailure { Logger.w("ImagePicker", "could not read dropped image $path", it) }.getOrNull()
    }
}

// Maps a picked filename's (case-insensitive) extension to its image media type; null for
// anything that isn't a supported image.
private fun mediaTypeForName(name: String): String? =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "gif" -> "image/gif"
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> null
    }

// Native (AWT) open-file dialog for picking media of the requested kinds. The dialog is filtered
// with `classify`, and the chosen file is checked against it again before its bytes are read.
fun mediaPickerSupported(): Boolean = true

suspend fun pickMedia(kinds: Set<MediaKind>): PickedMedia? {
    // An empty kind set can match no file, so it returns null without opening a dialog.
    if (kinds.isEmpty()) return null
    return suspendCancellableCoroutine { cont ->
        SwingUtilities.invokeLater {
            val dialog = FileDialog(null as Frame?, "Select a file", FileDialog.LOAD)
            dialog.filenameFilter = FilenameFilter { _, name -> classify(name, kinds) != null }
            dialog.isVisible = true   // blocks until the user picks or cancels
            val dir = dialog.directory
            val file = dialog.file
            val picked = file?.let { classify(it, kinds) }
            val result: PickedMedia? = when {
                dir == null || file == null || picked == null -> null
                else -> {
                    val (mediaType, kind) = picked
                    runCatching { java.io.File(dir, file).readBytes() }.getOrNull()?.let {
                        PickedMedia(kind, it, mediaType, file)
                    }
                }
            }
            cont.resume(result)
        }
    }
}

// Classifies a picked filename: its canonical media type (via the shared `mediaTypeForFileName`
// extension table) AND its kind (via `mediaKindForType`), returning the pair ONLY when the kind is in
// `kinds`.
private fun classify(name: String, kinds: Set<MediaKind>): Pair<String, MediaKind>? {
    // This uses the shared mediaTypeForFileName table, not mediaTypeForName above, so which kinds
    // can pass depends on `kinds` and mediaKindForType.
    val mediaType = mediaTypeForFileName(name) ?: return null
    val kind = mediaKindForType(mediaType) ?: return null
    return if (kind in kinds) mediaType to kind else null
}

package com.seldaro.ai.platform

import com.seldaro.ai.common.Constants
import java.io.File
import javax.swing.JFileChooser
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn

/**
 * Desktop implementation of [FileSystem] based on [java.io.File].
 */
class DesktopFileSystem : FileSystem {

    private companion object {
        /** True when running on macOS. */
        val isMacOs: Boolean =
            (System.getProperty("os.name") ?: "").contains("mac", ignoreCase = true)

        const val DEFAULT_DIRECTORY_TITLE: String = "Select a directory to index"

        private var lafApplied = false

        /**
         * Applies the system look-and-feel once; failures are ignored.
         */
        fun ensureSystemLookAndFeel() {
            if (lafApplied) return
            // Set before the attempt, so a failing look-and-feel is not retried on every dialog.
            lafApplied = true
            runCatching {
                javax.swing.UIManager.setLookAndFeel(
                    javax.swing.UIManager.getSystemLookAndFeelClassName()
                )
            }
        }
    }

    override suspend fun readFile(path: String): String? {
        val file = File(path)
        return if (file.exists() && file.isFile) file.readText() else null
    }

    override suspend fun readFileBytes(path: String): ByteArray? {
        val file = File(path)
        return if (file.exists() && file.isFile) file.readBytes() else null
    }

    override suspend fun writeFile(path: String, content: String) {
        File(path).writeText(content)
    }

    override suspend fun deleteFile(path: String): Boolean {
        val file = File(path)
        // Directories are never deleted here; they return false.
        return file.isFile && file.delete()
    }

    override suspend fun createDirectories(path: String): Boolean {
        val dir = File(path)
        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        dir.mkdirs()
        return dir.isDirectory
    }

    /**
     * Resolves symbolic links; a missing path or any other error gives null.
     */
    override suspend fun realPath(path: String): String? = try {
        java.nio.file.Paths.get(path).toRealPath().toString()
    } catch (_: Exception) {
        null
    }

    override suspend fun listDirectory(path: String): List<FileEntry> {
        val dir = File(path)
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        return dir.listFiles()?.map { f ->
            FileEntry(
                name = f.name,
                path = f.absolutePath,
                isDirectory = f.isDirectory,
                sizeBytes = if (f.isFile) f.length() else 0L,
                lastModified = f.lastModified(),
            )
        }?.sortedWith(compareBy<FileEntry> { !it.isDirectory }.thenBy { it.name.lowercase() }) ?: emptyList()
    }

    override suspend fun fileExists(path: String): Boolean = File(path).exists()

    /**
     * File returns 0 for a missing path rather than failing.
     */
    override suspend fun fileSize(path: String): Long = File(path).length()

    override suspend fun lastModified(path: String): Long = File(path).lastModified()

    override suspend fun walkDirectory(
        rootPath: String,
        ignoredDirs: Set<String>,
        supportedExtensions: Set<String>,
    ): List<FileEntry> {
        val results = ArrayList<FileEntry>()
        val root = File(rootPath)
        // Track visited directories by canonical path so a symlink/junction cycle can't loop
        // forever.
        val visited = HashSet<String>()

        // Falls back to the absolute path when canonicalization fails, so the directory is still
        // tracked and walked.
        fun canonicalOf(f: File): String = try {
            f.canonicalPath
        } catch (_: Exception) {
            f.absolutePath
        }

        fun walk(dir: File) {
            val children = dir.listFiles() ?: return
            for (child in children) {
                if (child.isDirectory) {
                    // Each directory is entered only when its canonical path is newly added, so a
                    // link back to an already visited directory, including the root, is skipped.
                    if (child.name !in ignoredDirs && visited.add(canonicalOf(child))) {
                        walk(child)
                    }
                } else if (child.isFile) {
                    val ext = child.extension.lowercase()
                    // A file is kept if its lowercased extension is listed or Constants accepts
                    // its full name, which covers names without a usable extension.
                    if (ext in supportedExtensions || Constants.isSupportedFilename(child.name)) {
                        results.add(
                            FileEntry(
                                name = child.name,
                                path = child.absolutePath,
                                isDirectory = false,
                                sizeBytes = child.length(),
                                lastModified = child.lastModified(),
                            ),
                        )
                    }
                }
            }
        }

        if (root.exists() && root.isDirectory) {
            // The root is marked visited first so a link pointing back at it is not walked a
            // second time.
            visited.add(canonicalOf(root))
            walk(root)
        }
        return results
    }

    // Bookmarks are not used on desktop; plain paths are used directly.
    override fun resolveBookmark(bookmark: ByteArray?): BookmarkResolution? = null

    override fun createBookmark(path: String): ByteArray? = null

    override suspend fun pickDirectory(): String? = pickDirectory(DEFAULT_DIRECTORY_TITLE)

    override suspend fun pickDirectory(title: String): String? = kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        javax.swing.SwingUtilities.invokeLater {
            if (isMacOs) {
                // Native macOS folder picker via system property
                System.setProperty("apple.awt.fileDialogForDirectories", "true")
                try {
                    val dialog = java.awt.FileDialog(null as java.awt.Frame?, title, java.awt.FileDialog.LOAD)
                    // The dialog is modal, so this blocks on the event thread until it is closed.
                    dialog.isVisible = true
                    val dir = dialog.directory
                    val file = dialog.file
                    cont.resume(if (dir != null && file != null) File(dir, file).absolutePath else null)
                } finally {
                    // Reset in finally so later FileDialogs, such as the one in pickFile, select
                    // files again even if the dialog throws.
                    System.setProperty("apple.awt.fileDialogForDirectories", "false")
                }
            } else {
                ensureSystemLookAndFeel()
                val chooser = JFileChooser()
                chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                chooser.dialogTitle = title
                chooser.isAcceptAllFileFilterUsed = false
                val result = chooser.showOpenDialog(null)
                if (result == JFileChooser.APPROVE_OPTION) {
                    cont.resume(chooser.selectedFile.absolutePath)
                } else {
                    cont.resume(null)
                }
            }
        }
    }

    override suspend fun pickFile(title: String, extensions: List<String>): String? {
        // Extensions are normalized, so ".PDF" becomes "pdf" and blanks are dropped; an empty set
        // means no filter.
        val wanted = extensions.map { it.lowercase().removePrefix(".") }.filter { it.isNotEmpty() }.toSet()
        return kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            javax.swing.SwingUtilities.invokeLater {
                if (isMacOs) {
                    val dialog = java.awt.FileDialog(null as java.awt.Frame?, title, java.awt.FileDialog.LOAD)
                    if (wanted.isNotEmpty()) {
                        dialog.filenameFilter = java.io.FilenameFilter { _, name ->
                            name.substringAfterLast('.', "").lowercase() in wanted
                        }
                    }
                    dialog.isVisible = true
                    val dir = dialog.directory
                    val file = dialog.file
                    cont.resume(if (dir != null && file != null) File(dir, file).absolutePath else null)
                } else {
                    ensureSystemLookAndFeel()
                    val chooser = JFileChooser()
                    chooser.fileSelectionMode = JFileChooser.FILES_ONLY
                    chooser.dialogTitle = title
                    if (wanted.isNotEmpty()) {
                        val pretty = wanted.joinToString(", ") { ".$it" }
                        chooser.fileFilter = javax.swing.filechooser.FileNameExtensionFilter(pretty, *wanted.toTypedArray())
                    }
                    val result = chooser.showOpenDialog(null)
                    cont.resume(if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile.absolutePath else null)
                }
            }
        }
    }

    override fun readFileChunks(path: String, chunkBytes: Int): Flow<ByteArray>? {
        val file = File(path)
        // Checked when called, before collection, so a missing file gives null instead of a flow
        // that fails later.
        if (!file.isFile) return null
        // Chunk size is clamped to 4 KiB..16 MiB; a request of 1024 yields 4096-byte chunks.
        val size = chunkBytes.coerceIn(4 * 1024, 16 * 1024 * 1024)
        return kotlinx.coroutines.flow.flow {
            file.inputStream().buffered(size).use { input ->
                val buffer = ByteArray(size)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The buffer is reused on every read, so each emitted chunk must be its own
                    // copy of exactly the bytes read.
                    if (read > 0) emit(buffer.copyOf(read))
                }
            }
        }.flowOn(Dispatchers.IO)
    }

    /**
     * A variable that is set but blank counts as absent.
     */
    override fun hasEnvironmentVariable(name: String): Boolean = !System.getenv(name).isNullOrBlank()
}

package com.seldaro.ai.engine.registry

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Detects whether a root path lives on a network volume (NFS/SMB/CIFS share)
 * or a removable/external volume (USB flash drive, SD card). A probe that fails
 * yields no file-store type and no removable attribute, so only the path itself
 * is classified.
 */
object VolumeInfo {

    fun detect(path: Path): VolumeFlags {
        // Any failure to get the file store, such as a missing path or a denied check, becomes
        // null, so only the path string is classified.
        val fileStore = runCatching { Files.getFileStore(path) }.getOrNull()
        val fileStoreType = fileStore?.let { runCatching { it.type() }.getOrNull() }
        val windowsRemovable = fileStore?.let {
            val removable = readBooleanAttribute { it.getAttribute("volume:isRemovable") }
            val cdrom = readBooleanAttribute { it.getAttribute("volume:isCdrom") }
            // Null only when neither attribute read as a Boolean. True if either one reports true.
            if (removable == null && cdrom == null) null else (removable == true || cdrom == true)
        }
        return classify(
            realPath = path.toString(),
            fileStoreType = fileStoreType,
            windowsRemovable = windowsRemovable,
            windows = isWindows(),
        )
    }

    /** Pure classification logic, isolated from live filesystem-API access so
     *  unit tests can exercise it per platform without faking `FileStore`. */
    fun classify(
        realPath: String,
        fileStoreType: String?,
        windowsRemovable: Boolean?,
        windows: Boolean,
    ): VolumeFlags {
        // A missing type becomes empty, which matches no network type. For example, "fuse.sshfs"
        // matches through its ".sshfs" suffix.
        val type = fileStoreType?.lowercase() ?: ""

        // A store type counts as network when it equals a known type or carries it
        // as a dot-separated prefix or suffix; on Windows a UNC path does too.
        val network = NETWORK_TYPES.any { suffix ->
            type == suffix || type.startsWith("$suffix.") || type.endsWith(".$suffix")
        } || (windows && realPath.startsWith("\\\\"))

        // Example on macOS: "/Volumes/USB" is removable, but "/VolumesX" is not, because a prefix
        // must be the whole path or be followed by "/".
        val removable = when {
            // The file store's removable/cdrom attribute wins when it says so;
            // otherwise Windows paths are never treated as removable.
            windowsRemovable == true -> true
            windows -> false
            else -> REMOVABLE_PREFIXES.any { prefix ->
                realPath == prefix || realPath.startsWith("$prefix/")
            }
        }

        return VolumeFlags(removable = removable, network = network)
    }

    private val NETWORK_TYPES = listOf(
        "nfs", "nfs4", "smbfs", "cifs", "smb", "smb2", "smb3",
        "afpfs", "webdav", "davfs", "sshfs", "9p", "ncpfs",
    )

    // Mount roots for external volumes on macOS (/Volumes) and Linux
    // (/media/<user>/<label>, /run/media/<user>/<label>).
    private val REMOVABLE_PREFIXES = listOf("/Volumes", "/media", "/run/media")

    private fun readBooleanAttribute(read: () -> Any?): Boolean? = try {
        // An attribute value that is not a Boolean yields null instead of throwing.
        read() as? Boolean
    } catch (e: UnsupportedOperationException) {
        null // this store/filesystem has no such attribute: fall through cleanly
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IOException) {
        null
    }

    /**
     * A missing os.name counts as not Windows.
     */
    private fun isWindows(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")
}

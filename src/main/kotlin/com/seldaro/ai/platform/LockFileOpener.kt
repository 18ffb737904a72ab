package com.seldaro.ai.platform

import androidx.compose.runtime.internal.StabilityInferred
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.UserPrincipal
import java.io.IOException

/**
 * The OS boundary of the lock: opening the lock file, setting and reading its permissions,
 * and creating the shared lock directory.
 */
interface LockFileOpener {

    /** Opens the lock file. */
    fun open(path: Path, options: Set<OpenOption>): FileChannel

    /**
     * Restricts the file to [permissions] (POSIX).
     * @throws IOException when the file cannot be restricted.
     */
    fun setPosixPermissions(path: Path, permissions: Set<PosixFilePermission>)

    /** Reads the owner and POSIX mode of [path] once; never throws. */
    fun describe(path: Path): FileOwnership

    /**
     * Creates [dir] and grants the local `Users` group access to it and to everything
     * created in it through an inheritable ACL entry.
     * @throws IOException when the directory cannot be made shared.
     */
    fun createSharedDirectory(dir: Path)

    @StabilityInferred(parameters = 1)
    object Default : LockFileOpener {

        override fun open(path: Path, options: Set<OpenOption>): FileChannel =
            FileChannel.open(path, options)

        /**
         * @throws UnsupportedOperationException on filesystems without a POSIX file
         * attribute view.
         */
        override fun setPosixPermissions(path: Path, permissions: Set<PosixFilePermission>) {
            Files.setPosixFilePermissions(path, permissions)
        }

        override fun describe(path: Path): FileOwnership {
            // Filesystems without the "unix" view throw here. Each attribute falls back to null on
            // its own, so describe never throws and can report a mode without a uid.
            val uid = runCatching { (Files.getAttribute(path, "unix:uid") as Number).toInt() }
                .getOrNull()
            val mode = runCatching {
                octalMode(Files.getPosixFilePermissions(path))
            }.getOrNull()
            return FileOwnership(uid, mode)
        }

        override fun createSharedDirectory(dir: Path) {
            Files.createDirectories(dir) // honours a pre-provisioned dir (ACL intact)
            // The view is null on filesystems without ACL support, such as POSIX-only ones.
            val view = Files.getFileAttributeView(dir, AclFileAttributeView::class.java)
                ?: throw UnsupportedOperationException("no ACL view on $dir")
            val users = lookupBuiltinUsers(dir)
            val userGroupAce: AclEntry = AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(users)
                .setPermissions(MODIFY_PERMISSIONS)
                .setFlags(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT)
                .build()
            // keep whatever ACL is there, behind the group ACE
            val acl = view.acl
            // Index 0 puts the group ALLOW entry ahead of the existing entries, which are all
            // kept. ACL entries are evaluated in order.
            acl.add(0, userGroupAce)
            // This write replaces the whole ACL, so the entries read above are what preserve the
            // earlier ones.
            view.acl = acl
        }

        private fun lookupBuiltinUsers(dir: Path): UserPrincipal {
            val lookup = dir.fileSystem.userPrincipalLookupService
            // fall back to the unqualified group name when the qualified one is not found
            return try {
                // A name that is not found throws an IOException, which triggers the fallback. A
                // second failure propagates to the caller.
                lookup.lookupPrincipalByGroupName("BUILTIN\\Users")
            } catch (e: IOException) {
                lookup.lookupPrincipalByGroupName("Users")
            }
        }

        // WRITE_ACL and WRITE_OWNER are left out. Group members can change contents but cannot
        // change the directory's permissions or owner.
        private val MODIFY_PERMISSIONS = setOf(
            AclEntryPermission.READ_DATA,
            AclEntryPermission.WRITE_DATA,
            AclEntryPermission.APPEND_DATA,
            AclEntryPermission.READ_NAMED_ATTRS,
            AclEntryPermission.WRITE_NAMED_ATTRS,
            AclEntryPermission.EXECUTE,
            AclEntryPermission.DELETE,
            AclEntryPermission.READ_ATTRIBUTES,
            AclEntryPermission.WRITE_ATTRIBUTES,
            AclEntryPermission.READ_ACL,
            AclEntryPermission.SYNCHRONIZE,
        )
    }

    companion object {
        fun octalMode(permissions: Set<PosixFilePermission>): String {
            var mode = 0
            for (permission in permissions) {
                // The when over the enum must cover every constant, so a new PosixFilePermission
                // would stop this from compiling rather than being silently skipped.
                mode = mode or when (permission) {
                    PosixFilePermission.OWNER_READ -> 0b100_000_000
                    PosixFilePermission.OWNER_WRITE -> 0b010_000_000
                    PosixFilePermission.OWNER_EXECUTE -> 0b001_000_000
                    PosixFilePermission.GROUP_READ -> 0b000_100_000
                    PosixFilePermission.GROUP_WRITE -> 0b000_010_000
                    PosixFilePermission.GROUP_EXECUTE -> 0b000_001_000
                    PosixFilePermission.OTHERS_READ -> 0b000_000_100
                    PosixFilePermission.OTHERS_WRITE -> 0b000_000_010
                    PosixFilePermission.OTHERS_EXECUTE -> 0b000_000_001
                }
            }
            // Each permission sets one bit of a 9-bit owner/group/others mask, printed in octal
            // with a leading 0. For example, owner read+write plus group and others read gives
            // 0b110_100_100 = 420, which prints as "0644". An empty set gives "0000".
            return "0" + mode.toString(8).padStart(3, '0')
        }
    }
}

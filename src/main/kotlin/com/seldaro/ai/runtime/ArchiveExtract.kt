package com.seldaro.ai.runtime

import com.seldaro.ai.platform.Logger

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import kotlin.math.min

/**
 * Symlink-safe extraction of zip, tar and tar.gz archives.
 *
 * Every entry name is resolved to a path strictly inside the destination,
 * which is itself canonicalised with `toRealPath()` before anything is
 * written. Directories on the way to an entry are created one component at a
 * time, and any existing symlink among them must lead back inside the
 * destination.
 *
 * Symlinks in the archive are accepted only with a relative target that stays
 * inside the destination by its text. They are created at the end, once the
 * whole tree exists, and then resolved physically, hop by hop; any link that
 * escapes is deleted and the extraction refused. Where the filesystem cannot
 * create a symlink, the target file is copied instead if possible.
 *
 * Tar hard links are materialised as copies of an already extracted regular
 * file. Unsupported tar entry types are skipped and reported in
 * [ExtractResult.skipped].
 *
 * Unix permissions from zip central-directory records or tar headers are
 * applied where the filesystem supports POSIX attributes; a failure to apply
 * them is logged, not raised.
 */
object ArchiveExtract {
    private const val TAG = "ArchiveExtract"

    fun extract(
        archive: File,
        destination: File,
        format: ArchiveFormat = ArchiveFormat.detect(archive),
        stripComponents: Int = 0,
    ): ExtractResult {
        require(stripComponents >= 0) { "stripComponents must be >= 0" }
        // The result of mkdirs is ignored. The isDirectory check covers both an existing directory
        // and a failure to create it.
        destination.mkdirs()
        if (!destination.isDirectory) throw IOException("Cannot create ${destination.path}")
        // root is the real path, so every later startsWith(root) compares real paths with real
        // paths.
        val sink = Sink(
            root = destination.toPath().toRealPath(),
            stripComponents = stripComponents,
        )

        when (format) {
            ArchiveFormat.ZIP -> extractZip(archive, sink)
            ArchiveFormat.TAR_GZ -> GZIPInputStream(archive.inputStream().buffered(), 65536)
                .use { extractTar(it, sink) }
            ArchiveFormat.TAR -> archive.inputStream().buffered().use { extractTar(it, sink) }
        }
        return sink.finish()
    }

    // ---- Zip ---------------------------------------------------------------

    private fun extractZip(archive: File, sink: Sink) {
        // With no modes, every non-directory zip entry is written as a regular file without a
        // mode. Symlink entries then become files that contain their target text.
        val modes = try {
            ZipCentralDirectory.unixModes(archive)
        } catch (e: IOException) {
            Logger.w(TAG, "No Unix modes for ${archive.name} (central directory unreadable: ${e.message})")
            emptyMap()
        }

        ZipFile(archive, Charsets.UTF_8).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Both this map and ZipFile decode names as UTF-8, so lookups match by name.
                // Entries that share a name also share one mode.
                val unix = modes[entry.name]
                when {
                    entry.isDirectory -> sink.directory(entry.name, unix)

                    // Example: a symlink mode of 0120777 is 0xa1ff, and masking with S_IFMT gives
                    // 0xa000, which is S_IFLNK.
                    unix != null && (unix and S_IFMT) == S_IFLNK -> {
                        // A target longer than MAX_LINK_BYTES is cut off at that length.
                        val target = zip.getInputStream(entry)
                            .use { it.readNBytes(MAX_LINK_BYTES) }
                            .toString(Charsets.UTF_8)
                        sink.symlink(entry.name, target)
                    }

                    else -> zip.getInputStream(entry).use { sink.file(entry.name, it, unix) }
                }
            }
        }
    }

    // ---- Tar ----------------------------------------------------------------

    private fun extractTar(input: InputStream, sink: Sink) {
        val reader = TarReader(input)
        while (true) {
            val entry = reader.next() ?: break
            when (entry.type) {
                '0', '\u0000', '7' -> {
                    // A regular file whose name ends in '/' is a directory.
                    if (entry.name.endsWith("/")) {
                        sink.directory(entry.name, entry.mode)
                    } else {
                        // This body shares bodyRemaining with the reader. Whatever sink.file
                        // leaves unread, for example when resolve returns null, is skipped at the
                        // end of the loop.
                        sink.file(entry.name, reader.body(), entry.mode)
                    }
                }

                '5' -> sink.directory(entry.name, entry.mode)
                '2' -> sink.symlink(entry.name, entry.linkName)
                '1' -> sink.hardlink(entry.name, entry.linkName)

                else -> sink.skip(entry.name, "tar type '${entry.type}'")
            }
            // Calling this again is harmless, because it zeroes both counters.
            reader.skipRestOfBody()
        }
    }

    private class TarEntry(val name: String, val linkName: String, val type: Char, val size: Long, val mode: Int?)

    /**
     * A minimal tar reader: 512-byte blocks, ustar prefix, GNU `L`/`K` long
     * names and PAX `x` headers; `g` headers are skipped.
     */
    private class TarReader(private val input: InputStream) {
        private val block = ByteArray(BLOCK)
        private var bodyRemaining = 0L
        private var bodyPadding = 0L

        /** The next real entry, after consuming any long-name records. */
        fun next(): TarEntry? {
            var longName: String? = null
            var longLink: String? = null
            var paxPath: String? = null
            var paxLink: String? = null
            var paxSize: Long? = null

            while (true) {
                // This runs first on every pass, so a metadata record, an unread entry body and a
                // skipped 'g' header body are all consumed before the next header is read.
                skipRestOfBody()
                if (!readBlock()) return null
                if (block.all { it.toInt() == 0 }) return null // end-of-archive marker
                verifyChecksum()

                // Ustar header layout: mode at 100, size at 124, checksum at 148, type at 156,
                // link name at 157, magic at 257 and prefix at 345.
                val type = block[156].toInt().toChar()
                val size = numeric(124, 12)
                // Metadata records always use their own header size; a PAX
                // size applies only to the entry that follows it.
                val metadata = type in METADATA_TYPES
                // Example: after a PAX record with size=5000000000, the following file header's
                // own size field is ignored and 5000000000 bytes are read as its body.
                val bodySize = if (metadata) size else (paxSize ?: size)
                if (bodySize < 0) throw IOException("Corrupt tar header: negative size")
                bodyRemaining = bodySize
                // Tar bodies are padded to whole 512-byte blocks. A 700-byte body leaves 700 % 512
                // = 188, so 324 bytes of padding follow; a 1024-byte body gives (512 - 0) % 512 =
                // 0, so no padding.
                bodyPadding = (BLOCK - bodySize % BLOCK) % BLOCK

                when (type) {
                    'L' -> longName = readBodyString(bodySize)
                    'K' -> longLink = readBodyString(bodySize)
                    'x' -> {
                        val records = parsePax(readBodyBytes(bodySize))
                        records["path"]?.let { paxPath = it }
                        records["linkpath"]?.let { paxLink = it }
                        records["size"]?.toLongOrNull()?.let { paxSize = it }
                    }
                    'g' -> continue
                    else -> {
                        val magic = String(block, 257, 6, Charsets.US_ASCII)
                        val base = cString(0, 100)
                        // GNU archives carry the magic "ustar " with a space, so their bytes at
                        // 345 are not read as a prefix.
                        val prefix = if (magic == "ustar\u0000") cString(345, 155) else ""
                        // PAX names take precedence over GNU long names, which take precedence
                        // over the header fields.
                        val name = paxPath ?: longName
                            ?: (if (prefix.isNotEmpty()) "$prefix/$base" else base)
                        val link = paxLink ?: longLink ?: cString(157, 100)
                        // An unreadable mode drops only the mode, not the entry.
                        val mode = runCatching { octal(100, 8).toInt() }.getOrNull()
                        return TarEntry(name, link, type, bodySize, mode)
                    }
                }
            }
        }

        /** The entry's bytes, as a bounded stream over the archive. */
        fun body(): InputStream = object : InputStream() {
            override fun read(): Int {
                if (bodyRemaining <= 0) return -1
                val b = input.read()
                if (b < 0) throw EOFException("Truncated tar entry")
                bodyRemaining--
                return b
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (bodyRemaining <= 0) return -1
                // The request is capped at bodyRemaining, so the read never runs into the next
                // header. The toInt cannot overflow because the value is at most len.
                val n = input.read(b, off, min(len.toLong(), bodyRemaining).toInt())
                if (n < 0) throw EOFException("Truncated tar entry")
                bodyRemaining -= n
                return n
            }

            override fun close() = Unit // do not close the archive from under the reader
        }

        /** Skip whatever [body] did not read, plus block padding. */
        fun skipRestOfBody() {
            skipFully(bodyRemaining + bodyPadding)
            bodyRemaining = 0
            bodyPadding = 0
        }

        private fun readBodyBytes(size: Long): ByteArray {
            if (size > MAX_META_BYTES) throw IOException("Tar metadata entry too large ($size bytes)")
            val bytes = ByteArray(size.toInt())
            readFully(bytes)
            // Only the body is consumed here. Its padding is left for the next skipRestOfBody.
            bodyRemaining = 0
            return bytes
        }

        private fun readBodyString(size: Long): String =
            readBodyBytes(size).toString(Charsets.UTF_8).trimEnd('\u0000')

        private fun readBlock(): Boolean {
            var read = 0
            while (read < BLOCK) {
                val n = input.read(block, read, BLOCK - read)
                if (n < 0) {
                    if (read == 0) return false
                    throw EOFException("Truncated tar header")
                }
                read += n
            }
            return true
        }

        private fun readFully(bytes: ByteArray) {
            var read = 0
            while (read < bytes.size) {
                val n = input.read(bytes, read, bytes.size - read)
                if (n < 0) throw EOFException("Truncated tar entry")
                read += n
            }
        }

        private fun skipFully(count: Long) {
            val scratch = ByteArray(8192)
            var remaining = count
            while (remaining > 0) {
                val n = input.read(scratch, 0, min(scratch.size.toLong(), remaining).toInt())
                if (n < 0) throw EOFException("Truncated tar archive")
                remaining -= n
            }
        }

        /** The one integrity check a tar header offers: its unsigned byte sum
         * with the checksum field itself counted as spaces. */
        private fun verifyChecksum() {
            val recorded = octal(148, 8)
            var sum = 0L
            for (i in 0 until BLOCK) {
                // The eight checksum bytes count as spaces, adding 8 × 0x20 = 256 to the sum.
                sum += if (i in 148 until 156) 0x20 else (block[i].toInt() and 0xff)
            }
            if (sum != recorded) throw IOException("Corrupt tar header (checksum $sum != $recorded)")
        }

        private fun cString(offset: Int, length: Int): String {
            var end = offset
            while (end < offset + length && block[end] != 0.toByte()) end++
            return String(block, offset, end - offset, Charsets.UTF_8)
        }

        private fun octal(offset: Int, length: Int): Long {
            val text = cString(offset, length).trim().trim(' ', '\u0000')
            if (text.isEmpty()) return 0
            return text.toLongOrNull(8)
                ?: throw IOException("Corrupt tar header: bad octal '$text'")
        }

        /** GNU base-256 for sizes too large for octal; plain octal otherwise. */
        private fun numeric(offset: Int, length: Int): Long =
            if (block[offset].toInt() and 0x80 != 0) {
                // In base-256 the high bit of the first byte is only the marker, so it is masked
                // off. Only the low 64 bits of the 12 bytes survive the shifts. A result with its
                // top bit set is negative and is refused in next().
                var value = (block[offset].toLong() and 0x7f)
                for (i in offset + 1 until offset + length) {
                    value = (value shl 8) or (block[i].toLong() and 0xff)
                }
                value
            } else {
                octal(offset, length)
            }

        private fun parsePax(bytes: ByteArray): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            var pos = 0
            while (pos < bytes.size) {
                val space = run {
                    var i = pos
                    while (i < bytes.size && bytes[i] != ' '.code.toByte()) i++
                    i
                }
                if (space >= bytes.size) break
                // Each PAX record is "LEN key=value\n", where LEN counts the whole record,
                // including its own digits and the newline. For example, "12 path=abc\n" is 2 + 1
                // + 8 + 1 = 12 bytes.
                val length = String(bytes, pos, space - pos, Charsets.US_ASCII).toIntOrNull() ?: break
                // A malformed record ends parsing. Records already read are kept, and the rest of
                // the header is ignored.
                if (length <= 0 || pos + length > bytes.size) break
                val record = String(bytes, space + 1, pos + length - space - 1, Charsets.UTF_8)
                    .removeSuffix("\n")
                // Records without '=' or with an empty key are dropped. A later duplicate key
                // overwrites an earlier one.
                record.indexOf('=').takeIf { it > 0 }?.let { out[record.substring(0, it)] = record.substring(it + 1) }
                pos += length
            }
            return out
        }
    }

    // ---- Writing -------------------------------------------------------------

    /**
     * Applies the safety policy to every entry and touches the filesystem.
     */
    private class Sink(private val root: Path, private val stripComponents: Int) {
        /**
         * This is decided once, for the file store of root, and applies to every entry.
         */
        private val posix = Files.getFileStore(root).supportsFileAttributeView("posix")

        private var files = 0
        private var directories = 0
        private var symlinks = 0
        private var hardlinks = 0
        private val skipped = mutableListOf<String>()

        /** Symlinks accepted by their text; created and verified physically
         * in [finish]. */
        private val deferredLinks = mutableListOf<Triple<String, Path, String>>()

        fun directory(name: String, mode: Int?) {
            val target = resolve(name) ?: return
            mkdirsInside(name, target)
            applyMode(target, mode, directory = true)
            directories++
        }

        fun file(name: String, content: InputStream, mode: Int?) {
            val target = resolve(name) ?: return
            prepareParent(name, target)
            // A regular file must never inherit the body of a link: write to
            // what the path *is*, not to what it points at.
            if (Files.isSymbolicLink(target)) Files.delete(target)
            if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)) {
                throw UnsafeArchiveException(name, "a directory already exists at that path")
            }
            Files.newOutputStream(
                target,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { out -> content.copyTo(out, 65536) }
            applyMode(target, mode, directory = false)
            files++
        }

        fun symlink(name: String, linkTarget: String) {
            val link = resolve(name) ?: return
            val text = linkTarget.replace('\\', '/')
            // The lambda throws, so a failed check surfaces as UnsafeArchiveException rather than
            // IllegalArgumentException. The same holds for every require below.
            require(text.isNotEmpty() && !text.startsWith("/") && !DRIVE.containsMatchIn(text)) {
                throw UnsafeArchiveException(name, "symlink to an absolute path '$linkTarget'")
            }
            // Creation is deferred until the whole tree exists; the finished
            // set is then resolved physically in [finish].
            val textual = link.parent.resolve(text).normalize()
            require(textual.startsWith(root)) {
                throw UnsafeArchiveException(name, "symlink target '$linkTarget' is outside the destination")
            }
            deferredLinks += Triple(name, link, text)
        }

        fun hardlink(name: String, linkTarget: String) {
            val link = resolve(name) ?: return
            // The link target goes through the same stripping and checks as an entry name. A
            // target consumed by stripping is refused.
            val target = resolve(linkTarget)
                ?: throw UnsafeArchiveException(name, "hard link to '$linkTarget', which is outside the extracted tree")
            // The hard link is materialised as a copy of an already extracted
            // regular file.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw UnsafeArchiveException(name, "hard link to '$linkTarget', which is not an extracted regular file")
            }
            prepareParent(name, link)
            if (Files.isSymbolicLink(link)) Files.delete(link)
            // COPY_ATTRIBUTES carries over the mode already applied to the source file. The hard
            // link is not counted as a file.
            Files.copy(target, link, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            hardlinks++
        }

        fun skip(name: String, why: String) {
            skipped += "$name ($why)"
        }

        fun finish(): ExtractResult {
            // Create every link, then prove the whole set by following it
            // physically: resolving one link may need the others to exist.
            // Anything that escapes is deleted and refused.
            val created = ArrayList<Pair<String, Path>>()
            try {
            for ((name, link, text) in deferredLinks) {
                prepareParent(name, link)
                // This check comes before deleteIfExists, which would otherwise silently remove an
                // empty extracted directory.
                if (Files.isDirectory(link, LinkOption.NOFOLLOW_LINKS)) {
                    throw UnsafeArchiveException(name, "a directory already exists where the symlink goes")
                }
                // A regular file extracted earlier under the same name is replaced by the link.
                Files.deleteIfExists(link)
                try {
                    Files.createSymbolicLink(link, Paths.get(text))
                    symlinks++
                    created += name to link
                } catch (e: IOException) {
                    // Links that fall back to copies are not in created, so they are not resolved
                    // physically.
                    copyInsteadOfLink(name, link, text, e.message)
                } catch (e: UnsupportedOperationException) {
                    copyInsteadOfLink(name, link, text, e.message)
                }
            }
            } catch (e: Exception) {
                // Links already created are still checked, and any that escape are removed.
                try { verifyPhysically(created) } catch (other: Exception) { e.addSuppressed(other) }
                throw e
            }
            verifyPhysically(created)
            return ExtractResult(files, directories, symlinks, hardlinks, skipped.toList())
        }

        /**
         * Resolves every created link component by component, following
         * symlinks where they stand, and removes any whose target escapes
         * the destination.
         */
        private fun verifyPhysically(created: List<Pair<String, Path>>) {
            val escaped = created.mapNotNull { (name, link) ->
                val target = Files.readSymbolicLink(link).toString()
                // The link's parent may itself lie under a symlinked directory, so resolution
                // starts from its real path.
                val realParent = link.parent.toRealPath()
                // One counter is shared by every recursive call, so MAX_LINK_HOPS bounds the whole
                // chain, not each link.
                val physical = physicalTarget(realParent, target, hops = IntArray(1))
                // A null result (a loop, an absolute hop, or climbing above the filesystem root)
                // counts as an escape.
                if (physical != null && physical.startsWith(root)) null else Triple(name, link, target)
            }
            if (escaped.isEmpty()) return
            // Remove them all before refusing.
            escaped.forEach { (_, link, _) -> Files.deleteIfExists(link) }
            val (name, _, target) = escaped.first()
            throw UnsafeArchiveException(
                name, "symlink target '$target' resolves outside the destination through another link",
            )
        }

        /**
         * Where [target] ends up starting at the real directory [dir],
         * following symlinks physically. Relative targets only; an absolute
         * one yields null.
         */
        private fun physicalTarget(dir: Path, target: String, hops: IntArray): Path? {
            // The first call counts too, so at most 40 resolutions happen, the link itself
            // included.
            if (++hops[0] > MAX_LINK_HOPS) return null // symlink loop
            val text = target.replace('\\', '/')
            // The lambda returns from physicalTarget. Any chain that passes through an absolute
            // link yields null and is treated as an escape, even if it points back inside.
            require(!text.startsWith("/") && !DRIVE.containsMatchIn(text)) { return null }
            var current = dir
            val components = text.split('/').filter { it.isNotEmpty() && it != "." }
            for ((index, part) in components.withIndex()) {
                if (part == "..") {
                    current = current.parent ?: return null
                    continue
                }
                val link = current.resolve(part)
                current = when {
                    Files.isSymbolicLink(link) -> {
                        // The link's own target is resolved relative to the directory holding the
                        // link, which is current before this reassignment.
                        physicalTarget(current, Files.readSymbolicLink(link).toString(), hops) ?: return null
                    }
                    !Files.exists(link, LinkOption.NOFOLLOW_LINKS) -> {
                        // Nothing exists here, so the rest of the path
                        // resolves textually from this point.
                        return link.resolve(components.drop(index + 1).joinToString("/")).normalize()
                    }
                    else -> link
                }
            }
            return current
        }

        /** Fallback where the filesystem has no symlinks: the content, if the
         * target is a regular file inside the destination. */
        private fun copyInsteadOfLink(name: String, link: Path, target: String, why: String?) {
            // Unlike the physical check, this resolves the target textually. isRegularFile then
            // follows any links along the way.
            val resolved = link.parent.resolve(target).normalize()
            if (resolved.startsWith(root) && Files.isRegularFile(resolved)) {
                Files.copy(resolved, link, StandardCopyOption.REPLACE_EXISTING)
                files++
            } else {
                skipped += "$name (symlink not supported here: $why)"
            }
        }

        /**
         * Resolves an entry name to a path strictly inside [root], or null if
         * stripping consumed it. Backslashes are treated as separators, so a
         * name is judged the same on every host.
         */
        fun resolve(name: String): Path? {
            require(name.indexOf('\u0000') < 0) { throw UnsafeArchiveException(name, "NUL in name") }
            val text = name.replace('\\', '/')
            require(!text.startsWith("/") && !DRIVE.containsMatchIn(text)) {
                throw UnsafeArchiveException(name, "absolute path")
            }
            val components = text.split('/').filter { it.isNotEmpty() && it != "." }
            require(components.none { it == ".." }) { throw UnsafeArchiveException(name, "'..' component") }

            // Stripping happens after validation, so '..' is refused even in stripped components.
            // With stripComponents = 1, "pkg-1.0/bin/tool" becomes "bin/tool", and "pkg-1.0/"
            // becomes null, so it is dropped without being counted as skipped.
            val kept = components.drop(stripComponents)
            if (kept.isEmpty()) return null

            val candidate = root.resolve(kept.joinToString("/")).normalize()
            require(candidate.startsWith(root) && candidate != root) {
                throw UnsafeArchiveException(name, "resolves outside the destination")
            }
            return candidate
        }

        private fun prepareParent(name: String, target: Path) =
            mkdirsInside(name, target.parent)

        /**
         * `mkdir -p` that follows existing symlinks to directories, as long
         * as they lead back inside the destination. A path component that
         * exists and is not a directory is refused, and the finished
         * directory is checked physically against the destination.
         */
        private fun mkdirsInside(name: String, dir: Path) {
            var current = root
            for (part in root.relativize(dir)) {
                current = current.resolve(part)
                // Directories are created one component at a time, so every existing component is
                // examined. createDirectory fails if something appears at that path between the
                // check and the call.
                when {
                    Files.isSymbolicLink(current) -> {
                        // toRealPath follows the whole chain. An existing symlinked directory is
                        // accepted only if it lands inside root.
                        checkInside(name, current.toRealPath())
                        if (!Files.isDirectory(current.toRealPath())) {
                            throw UnsafeArchiveException(name, "a symlink to a file is in the path")
                        }
                    }
                    Files.exists(current, LinkOption.NOFOLLOW_LINKS) -> {
                        if (!Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                            throw UnsafeArchiveException(name, "a file exists where a directory is needed")
                        }
                    }
                    else -> Files.createDirectory(current)
                }
            }
            // Each component can pass on its own, so the finished directory is checked once more
            // as a whole.
            checkInside(name, dir.toRealPath())
        }

        private fun checkInside(name: String, real: Path) {
            require(real.startsWith(root)) {
                throw UnsafeArchiveException(name, "path goes through a link outside the destination")
            }
        }

        private fun applyMode(target: Path, mode: Int?, directory: Boolean) {
            if (!posix || mode == null) return
            // The archive's permission bits, plus owner read/write (and
            // search on directories) so the extraction can go on.
            val bits = (mode and 0x1ff) or (if (directory) 0x1c0 else 0x180)
            try {
                Files.setPosixFilePermissions(target, permissionsOf(bits))
            } catch (e: IOException) {
                Logger.w(TAG, "Cannot set mode ${bits.toString(8)} on $target: ${e.message}")
            }
        }
    }

    private fun permissionsOf(mode: Int): Set<PosixFilePermission> = buildSet {
        if (mode and 0x100 != 0) add(PosixFilePermission.OWNER_READ)
        if (mode and 0x80 != 0) add(PosixFilePermission.OWNER_WRITE)
        if (mode and 0x40 != 0) add(PosixFilePermission.OWNER_EXECUTE)
        if (mode and 0x20 != 0) add(PosixFilePermission.GROUP_READ)
        if (mode and 0x10 != 0) add(PosixFilePermission.GROUP_WRITE)
        if (mode and 0x8 != 0) add(PosixFilePermission.GROUP_EXECUTE)
        if (mode and 0x4 != 0) add(PosixFilePermission.OTHERS_READ)
        if (mode and 0x2 != 0) add(PosixFilePermission.OTHERS_WRITE)
        if (mode and 0x1 != 0) add(PosixFilePermission.OTHERS_EXECUTE)
    }

    // ---- Zip central directory -------------------------------------------------

    /**
     * Reads just enough of a zip to recover the Unix mode the JDK drops.
     */
    private object ZipCentralDirectory {
        private const val EOCD_SIG = 0x06054b50L
        private const val ZIP64_LOCATOR_SIG = 0x07064b50L
        private const val ZIP64_EOCD_SIG = 0x06064b50L
        private const val CEN_SIG = 0x02014b50L
        private const val HOST_UNIX = 3
        private const val HOST_OSX = 19

        fun unixModes(file: File): Map<String, Int> = RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()

            // The end-of-central-directory record sits at the tail, possibly
            // with an archive comment after it — scan for the signature.
            val tailSize = min(length, 22 + 0xffffL).toInt()
            val tail = ByteArray(tailSize)
            raf.seek(length - tailSize)
            raf.readFully(tail)

            var eocd = -1
            for (i in tailSize - 22 downTo 0) {
                if (readU32(tail, i) == EOCD_SIG) { eocd = i; break }
            }
            if (eocd < 0) throw IOException("no end-of-central-directory record")

            // In the EOCD, offset 10 holds the total entry count and offset 16 the central
            // directory offset.
            var entryCount: Long = readU16(tail, eocd + 10).toLong()
            var offset = readU32(tail, eocd + 16)
            val eocdPosition = length - tailSize + eocd

            // Zip64 keeps the real figures in its own end record, signalled
            // by these saturated values.
            if (entryCount == 0xffffL || offset == 0xffffffffL) {
                // The Zip64 locator is 20 bytes long and sits directly before the EOCD. Its offset
                // 8 points to the Zip64 end record, where offset 32 holds the entry count and
                // offset 48 the directory offset.
                val locatorPosition = eocdPosition - 20
                if (locatorPosition >= 0) {
                    val locator = ByteArray(20)
                    raf.seek(locatorPosition)
                    raf.readFully(locator)
                    if (readU32(locator, 0) == ZIP64_LOCATOR_SIG) {
                        val zip64Eocd = readU64(locator, 8)
                        val record = ByteArray(56)
                        raf.seek(zip64Eocd)
                        raf.readFully(record)
                        if (readU32(record, 0) == ZIP64_EOCD_SIG) {
                            entryCount = readU64(record, 32)
                            offset = readU64(record, 48)
                        } else {
                            throw IOException("bad Zip64 end record")
                        }
                    }
                }
            }

            val modes = HashMap<String, Int>()
            raf.seek(offset)
            val header = ByteArray(46)
            // Each central header has a 46-byte fixed part. Offset 4 is version-made-by, offsets
            // 28, 30 and 32 are the name, extra and comment lengths, and offset 38 holds the
            // external attributes.
            for (i in 0 until entryCount) {
                raf.readFully(header)
                if (readU32(header, 0) != CEN_SIG) throw IOException("bad central directory header at entry $i")
                val madeBy = readU16(header, 4)
                val nameLength = readU16(header, 28)
                val extraLength = readU16(header, 30)
                val commentLength = readU16(header, 32)
                val external = readU32(header, 38)
                val name = ByteArray(nameLength).also { raf.readFully(it) }
                raf.skipBytes(extraLength + commentLength)

                // Only entries made on Unix or macOS hosts carry a mode in
                // the upper half of the external attributes.
                when (madeBy ushr 8) {
                    HOST_UNIX, HOST_OSX -> {
                        // The upper 16 bits of the external attributes are the st_mode. A value of
                        // 0 means no mode was recorded, so none is applied.
                        val mode = (external ushr 16 and 0xffff).toInt()
                        if (mode != 0) modes[name.toString(Charsets.UTF_8)] = mode
                    }
                }
            }
            modes
        }

        /**
         * Zip integers are little-endian.
         */
        private fun readU16(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

        private fun readU32(b: ByteArray, at: Int): Long =
            readU16(b, at).toLong() or (readU16(b, at + 2).toLong() shl 16)

        private fun readU64(b: ByteArray, at: Int): Long =
            readU32(b, at) or (readU32(b, at + 4) shl 32)
    }

    // ---- Constants ---------------------------------------------------------------

    private const val BLOCK = 512
    private const val S_IFMT = 0xf000
    private const val S_IFLNK = 0xa000

    /**
     * This also refuses a relative Unix name such as "a:b".
     */
    private val DRIVE = Regex("""^[A-Za-z]:""")

    /** Tar header types that are metadata records rather than entries of
     * their own. */
    private val METADATA_TYPES = setOf('L', 'K', 'x', 'g')

    /** Symlink hops followed before a path is declared a loop. */
    private const val MAX_LINK_HOPS = 40

    /** Upper bound on the bytes read as a zip symlink's target. */
    private const val MAX_LINK_BYTES = 4096

    /** Upper bound on the body of a tar metadata record. */
    private const val MAX_META_BYTES = 1L shl 20
}

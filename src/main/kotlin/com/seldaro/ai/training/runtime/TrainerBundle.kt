/*
 * Reads the trainer bundle from class-path resources and publishes it as a directory under the
 * training layout. Every other step starts from manifest, which parses MANIFEST.json and checks
 * its tree hash against the file listing. extract reuses a published tree that still verifies.
 * Otherwise it moves a damaged tree aside, writes every file into a staging directory with a
 * per-file hash check, and then renames the staging directory into place.
 */
package com.seldaro.ai.training.runtime

import com.seldaro.ai.util.sha256Hex
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The trainer bundle shipped on the class path under [root]: `MANIFEST.json` (the tree of files,
 * each with its SHA-256), `pins.json` (the runtime downloads) and the files the manifest lists
 * (the per-profile lock files under `locks/`). [extract] publishes the tree under the training
 * layout; [verify] checks a published tree against the manifest.
 */
class TrainerBundle(private val root: String = "trainer-bundle") {

    /** The bytes of the bundle resource at [path], or null when the bundle has none. */
    fun readResourceBytes(path: String): ByteArray? =
        TrainerBundle::class.java.classLoader.getResourceAsStream("$root/$path")?.use { it.readBytes() }

    /** The parsed manifest; throws [BundleCorruptException] when it is missing or unreadable. */
    fun manifest(): BundleManifest {
        // A missing manifest and a malformed one both surface as BundleCorruptException, so
        // callers handle a single exception type.
        val bytes = readResourceBytes(MANIFEST) ?: throw BundleCorruptException("the bundle has no $MANIFEST")
        val manifest = try {
            json.decodeFromString(BundleManifest.serializer(), bytes.decodeToString())
        } catch (e: SerializationException) {
            throw BundleCorruptException("$MANIFEST is malformed: ${e.message}")
        } catch (e: IllegalArgumentException) {
            throw BundleCorruptException("$MANIFEST is malformed: ${e.message}")
        }
        // The listing is rehashed and compared with the recorded tree hash, so a manifest whose
        // file entries were altered is rejected even though it parses.
        if (BundleManifest.computeTreeSha256(manifest.files) != manifest.treeSha256) {
            throw BundleCorruptException("$MANIFEST tree_sha256 does not match its file listing")
        }
        return manifest
    }

    fun readSchema(): String =
        readResourceBytes(SCHEMA)?.decodeToString() ?: throw BundleCorruptException("the bundle has no $SCHEMA")

    fun readExample(name: String): String? = readResourceBytes("examples/$name.json")?.decodeToString()

    /**
     * Reads one name per line of examples/index.txt, trimming surrounding whitespace and dropping
     * blank lines. When there is no index, the result is an empty list.
     */
    fun exampleNames(): List<String> =
        readResourceBytes("examples/index.txt")?.decodeToString()?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: emptyList()

    /** Checks [dir] against the manifest: changed, missing and unexpected files. */
    fun verify(dir: File): BundleCheck {
        val manifest = manifest()
        val changed = mutableListOf<String>()
        val missing = mutableListOf<String>()
        for (f in manifest.files) {
            val file = File(dir, f.path)
            when {
                !file.isFile -> missing += f.path
                // The size is compared first, so a file of the wrong length is reported as changed
                // without being read. Only files of the right size are hashed.
                file.length() != f.bytes || sha256Hex(file.readBytes()) != f.sha256 -> changed += f.path
            }
        }
        val listed = manifest.files.map { it.path }.toSet()
        // Paths are made relative to dir with forward slashes so they compare against the
        // manifest's paths on every platform. Any unlisted file, in any subdirectory, counts as
        // extra.
        val extra = dir.walkTopDown().filter { it.isFile }
            .map { it.relativeTo(dir).invariantSeparatorsPath }
            .filter { it !in listed }
            .toList()
        // Ok only when all three lists are empty, and it carries the number of listed files.
        return if (changed.isEmpty() && missing.isEmpty() && extra.isEmpty()) BundleCheck.Ok(dir, manifest.files.size)
        else BundleCheck.Corrupt(dir, changed, missing, extra)
    }

    /**
     * Publishes the bundle tree at `trainerDir(version, tree)`. A published tree that still
     * verifies is reused; one that changed is moved aside to a `.quarantine-…` sibling and
     * extracted again.
     */
    fun extract(layout: TrainingLayout): ExtractedBundle {
        val manifest = manifest()
        // The target path is keyed by trainer version and tree hash, so a different bundle lands
        // in a different directory and leaves the others alone.
        val target = layout.trainerDir(manifest.trainerVersion, manifest.treeSha256)
        var repaired: BundleCheck.Corrupt? = null
        var quarantined: File? = null
        if (target.isDirectory) {
            when (val check = verify(target)) {
                is BundleCheck.Ok -> return ExtractedBundle(target, manifest, reused = true)
                is BundleCheck.Corrupt -> {
                    repaired = check
                    // The random suffix keeps repeated quarantines from colliding. The damaged
                    // tree is moved rather than deleted, and a fresh tree is then built at target.
                    quarantined = File(target.parentFile, ".quarantine-${target.name}-${UUID.randomUUID()}")
                    move(target, quarantined)
                }
            }
        }
        layout.trainerRoot.mkdirs()
        // Files are built in a hidden sibling under trainerRoot, so a half-written tree never
        // appears at target.
        val staging = File(layout.trainerRoot, ".tmp-${UUID.randomUUID()}")
        try {
            for (f in manifest.files) {
                val bytes = readResourceBytes(f.path) ?: throw BundleCorruptException("the bundle has no ${f.path}")
                // Each resource is checked against its manifest hash before it is written. A
                // mismatch aborts the whole extraction and leaves target absent.
                if (sha256Hex(bytes) != f.sha256) throw BundleCorruptException("${f.path} does not match $MANIFEST")
                val out = File(staging, f.path)
                out.parentFile.mkdirs()
                out.writeBytes(bytes)
            }
            target.parentFile.mkdirs()
            // This single rename publishes the complete tree, atomically where the file system
            // allows it.
            move(staging, target)
        } finally {
            // Runs on success too. After a successful move the staging directory no longer exists,
            // so this only clears what a failed run left behind.
            staging.deleteRecursively()
        }
        // repaired and quarantined are null on a first extraction and set only when a damaged tree
        // was replaced.
        return ExtractedBundle(target, manifest, repaired, quarantined)
    }

    companion object {
        const val MANIFEST = "MANIFEST.json"
        const val SCHEMA = "schema/training-spec.v1.schema.json"

        /** Environment variable naming a trainer source tree that replaces the bundled one. */
        const val DEV_OVERRIDE_ENV = "SELDARO_TRAINER_SRC"

        /**
         * Lenient, so manifest fields this code does not model are ignored.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** The developer's trainer tree from [env], or null when none is set. */
        fun devOverride(env: Map<String, String>): File? =
            env[DEV_OVERRIDE_ENV]?.trim()?.takeIf { it.isNotEmpty() }?.let { File(it).absoluteFile }

        /**
         * Uses a bundle at the default root, not any custom root an instance was given.
         */
        fun readSchema(): String = TrainerBundle().readSchema()

        /** The bundled example spec [name], or null when the bundle has none by that name. */
        fun readExample(name: String): String? = TrainerBundle().readExample(name)

        /** Renames [from] to [to], atomically where the file system allows it. */
        fun move(from: File, to: File) {
            try {
                // Falls back to a plain move when an atomic rename is refused. Other failures,
                // such as an already existing target, propagate to the caller.
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(from.toPath(), to.toPath())
            }
        }
    }
}

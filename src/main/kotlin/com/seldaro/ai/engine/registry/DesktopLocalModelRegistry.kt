/*
 * Keeps the on-disk model registry under one root directory and mirrors it into the records and
 * quarantined state flows. Every read goes through refreshLocked, which merges the managed
 * installs found by the directory scan with the reference records in .refs, re-stats each
 * reference and publishes one sorted list. Writers (import, rehash, remove, promote, lineage
 * registration) take the lock around their disk changes, then refresh and look the id up in the
 * returned list, so a write counts as done only once its record lists. Copies are staged in a
 * temporary directory inside root and renamed into place after version.json is written.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.InstallDirRemoval
import com.seldaro.ai.engine.LicenseProvenance
import com.seldaro.ai.engine.ModelDirectoryScan
import com.seldaro.ai.engine.ModelInstallId
import com.seldaro.ai.engine.ModelLifecycleState
import com.seldaro.ai.engine.ScannedInstall
import com.seldaro.ai.engine.VersionInfo
import com.seldaro.ai.engine.gguf.GgufHeader
import com.seldaro.ai.engine.gguf.GgufHeaderReader
import com.seldaro.ai.engine.gguf.GgufReadResult
import com.seldaro.ai.engine.writeVersionJson
import com.seldaro.ai.util.sha256Hex
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * The registry on disk: managed installs are `<root>/<id>/` with a `version.json` (the layout
 * the downloader writes), references are `<root>/.refs/<id>.json` records that point at files
 * left where they are. Writers serialise through [lock].
 */
class DesktopLocalModelRegistry(
    internal val root: File,
    private val lock: RegistryLockProvider = InProcessRegistryLock(),
    internal val io: CoroutineDispatcher = Dispatchers.IO,
    internal val clock: () -> Long = defaultClock,
) : LocalModelRegistry {

    /**
     * Replaced as a whole by refreshLocked rather than edited in place, so collectors of records
     * always receive a complete sorted list.
     */
    internal val _records = MutableStateFlow<List<LocalModelRecord>>(emptyList())
    override val records: StateFlow<List<LocalModelRecord>> = _records.asStateFlow()

    /**
     * Only appended to here: each scan's quarantined entries are added to what the list already
     * holds.
     */
    private val _quarantined = MutableStateFlow<List<QuarantinedModel>>(emptyList())
    override val quarantined: StateFlow<List<QuarantinedModel>> = _quarantined.asStateFlow()

    /**
     * Built on each access from root; reference records live here, beside the managed install
     * directories.
     */
    private val refsDir: File get() = File(root, ".refs")

    /** Receives the byte progress of a copy or hash. */
    fun interface ProgressSink {
        // Receives the stage value together with running and total byte counts; the sinks built in
        // import and rehash forward only the stage value.
        suspend fun bytes(progress: ImportProgress, done: Long, total: Long)
    }

    // --- storage -------------------------------------------------------------

    internal fun refFile(id: String): File = File(refsDir, "$id.json")

    /**
     * Creates .refs on first use so the first reference write has a parent directory; the record
     * is stored as <id>.json through writeTextAtomically.
     */
    internal suspend fun writeRef(ref: ReferenceRecord) {
        refsDir.mkdirs()
        writeTextAtomically(refFile(ref.id), RefJson.encodeToString(ReferenceRecord.serializer(), ref))
    }

    /**
     * Null both when the file is absent and when it fails to decode, so a caller can't tell a
     * corrupt record from a missing one.
     */
    internal suspend fun readRef(id: String): ReferenceRecord? = withContext(io) {
        val file = refFile(id)
        if (!file.isFile) null else runCatching { RefJson.decodeFromString(ReferenceRecord.serializer(), file.readText()) }.getOrNull()
    }

    /**
     * Sorted by file name so the order is stable between calls; records that fail to decode are
     * dropped instead of failing the whole read, and an absent .refs directory gives an empty
     * list.
     */
    internal suspend fun readAllRefs(): List<ReferenceRecord> = withContext(io) {
        refsDir.listFiles { f -> f.isFile && f.name.endsWith(".json") }.orEmpty().sortedBy { it.name }.mapNotNull { f ->
            runCatching { RefJson.decodeFromString(ReferenceRecord.serializer(), f.readText()) }.getOrNull()
        }
    }

    /** The reference with its state brought up to date against disk; null when it did not change. */
    internal suspend fun restat(ref: ReferenceRecord): ReferenceRecord? {
        // A reference without shards is checked as one file built from its top-level path, size,
        // mtime, file key and hash.
        val files = ref.shards.ifEmpty { listOf(RefFile(ref.path, ref.sizeBytes, ref.mtimeMs, ref.fileKey, ref.sha256)) }
        var detail: String? = null
        // Starts AVAILABLE and is only downgraded; when several shards drifted, the last drift
        // message is kept.
        var state = ModelStatus.AVAILABLE.wire
        for (f in files) {
            val now = statOf(File(f.path).toPath())
            // A missing file ends the loop because MISSING outranks CHANGED; shards after it are
            // not checked.
            if (now == null) {
                state = ModelStatus.MISSING.wire
                detail = "${f.path} is missing"
                break
            }
            // A drift message means the current stat differs from the recorded one; a later
            // missing shard can still turn this into MISSING.
            driftOf(f, now)?.let {
                state = ModelStatus.CHANGED.wire
                detail = it
            }
        }
        // A record still being hashed stays HASHING while its files look unchanged, so a re-stat
        // can't mark it AVAILABLE before its hash exists.
        if (ref.state == ModelStatus.HASHING.wire && state == ModelStatus.AVAILABLE.wire) return null
        // Null tells the caller there is nothing to rewrite. Example: a stored AVAILABLE ref whose
        // only file is gone returns a copy with state MISSING and detail "<path> is missing".
        if (state == ref.state && detail == ref.changedDetail) return null
        return ref.copy(state = state, changedDetail = detail)
    }

    /**
     * Runs a full refresh without taking the lock, so only code that already holds the lock may
     * call it.
     */
    internal suspend fun existingRecord(id: String): LocalModelRecord? = find(refreshLocked(), id)

    /**
     * Matches the id or any alias and returns the first hit in list order, which is
     * RecordIdComparator's order when the list comes from refreshLocked.
     */
    internal fun find(records: List<LocalModelRecord>, id: String): LocalModelRecord? =
        records.firstOrNull { it.id == id || id in it.aliases }

    /**
     * The caller must hold the lock. Each reference is re-stated and, when its state changed,
     * written back before mapping, so disk and the published list agree.
     */
    internal suspend fun refreshLocked(): List<LocalModelRecord> {
        val scan = withContext(io) { ModelDirectoryScan.scan(root) }
        // Appends only when the scan found something, so an empty scan doesn't republish the
        // quarantine list.
        if (scan.quarantined.isNotEmpty()) _quarantined.value = _quarantined.value + scan.quarantined
        val managed = scan.installs.map { it.toRecord() }
        val refs = loadAllRefs().map { ref ->
            val updated = restatRef(ref)
            // Only references whose state or detail changed are rewritten.
            if (updated != null) withContext(io) { writeUpdatedRef(updated) }
            (updated ?: ref).toRecord()
        }
        // Managed and reference records share one list ordered by RecordIdComparator, which is
        // both published and returned.
        val all = (managed + refs).sortedWith(RecordIdComparator())
        _records.value = all
        return all
    }

    // --- LocalModelRegistry ----------------------------------------------------

    override suspend fun refresh(): List<LocalModelRecord> = lock.withLock { refreshLocked() }

    /**
     * Takes the lock for a full refresh on every lookup, so the answer reflects disk at the moment
     * of the call.
     */
    override suspend fun get(id: String): LocalModelRecord? = find(refresh(), id)

    /**
     * Only runnable GGUF records that are AVAILABLE; HASHING, MISSING and CHANGED ones are left
     * out.
     */
    override suspend fun chatModels(): List<LocalModelRecord> =
        refresh().filter { it.isRunnableGguf() && it.status == ModelStatus.AVAILABLE }

    /**
     * Unknown ids return early; each other status maps to its own Loadability so a caller can say
     * why a model can't be loaded.
     */
    override suspend fun checkLoadable(id: String): Loadability {
        val record = get(id) ?: return Loadability.Unknown(id)
        return when (record.status) {
            ModelStatus.HASHING -> Loadability.Hashing(record)
            ModelStatus.MISSING -> Loadability.Missing(record, record.path)
            // The detail is read from the stored reference; a record with no reference or no
            // detail gets the generic text.
            ModelStatus.CHANGED -> Loadability.Changed(record, readRef(id)?.changedDetail ?: "changed on disk")
            // Managed installs get the extra checkManaged step; references return the first shard,
            // or the path when shards is empty, which toRecord makes it for single-file
            // references.
            ModelStatus.AVAILABLE -> if (record.location == ModelLocation.MANAGED) {
                checkManaged(record)
            } else {
                Loadability.Available(record, record.shards.firstOrNull() ?: record.path)
            }
        }
    }

    /**
     * Every stage reaches the collector through send. An exception from inside the lock becomes
     * Failed with IMPORT_FAILED and the exception's message, or its class name when there is none;
     * the final result is sent after the lock is released.
     */
    override fun import(request: ImportRequest): Flow<ImportProgress> = channelFlow {
        // Byte counts are dropped; only the stage value reaches the flow.
        val sink = ProgressSink { p, _, _ -> send(p) }
        send(ImportProgress.Inspecting(request.path))
        val file = File(request.path)
        val result = try {
            lock.withLock { importFile(file, request, sink) { send(it) } }
        } catch (e: Exception) {
            ImportProgress.Failed(RegistryCodes.IMPORT_FAILED, e.message ?: e::class.simpleName.orEmpty())
        }
        send(result)
    }

    private suspend fun importFile(
        file: File,
        request: ImportRequest,
        sink: ProgressSink,
        emit: suspend (ImportProgress) -> Unit,
    ): ImportProgress {
        // Order matters: existence first, then directories, which take the Hugging Face path, then
        // the case-insensitive .gguf extension check.
        if (!file.exists()) {
            return ImportProgress.Failed(RegistryCodes.PATH_NOT_FOUND_ON_HOST, "'${file.path}' does not exist.")
        }
        if (file.isDirectory) return importDirectory(file, request)
        if (!file.isFile || !file.name.endsWith(".gguf", ignoreCase = true)) {
            return ImportProgress.Failed(RegistryCodes.FORMAT_UNSUPPORTED, "'${file.name}' is not a GGUF file.")
        }
        // The header is parsed before any copy or hash, so a malformed file fails with
        // GGUF_INVALID without touching the registry.
        val header = when (val read = withContext(io) { FileByteSource(file).use { GgufHeaderReader.read(it) } }) {
            is GgufReadResult.Rejected -> return ImportProgress.Failed(RegistryCodes.GGUF_INVALID, read.message)
            is GgufReadResult.Parsed -> read.header
        }
        // A general type of adapter or any adapter type marks the file as an adapter; everything
        // else is a model.
        val kind = if (header.type == "adapter" || header.adapterType != null) ModelKind.ADAPTER_GGUF else ModelKind.MODEL
        // Falls back to the name without its last extension, e.g. model.Q4.gguf gives model.Q4.
        val name = request.name ?: file.nameWithoutExtension
        return when (request.mode) {
            ImportMode.COPY -> importCopy(file, request, header, kind, name, sink)
            ImportMode.REFERENCE -> importReference(file, request, header, kind, name, sink, emit)
        }
    }

    /**
     * A Hugging Face checkpoint directory (merged_hf), registered in place once [HfDirectoryInspector]
     * accepts it; its weight shards are hashed. A directory is never copied into managed storage.
     */
    private suspend fun importDirectory(dir: File, request: ImportRequest): ImportProgress {
        // Copy mode is refused for directories; only reference imports reach the inspector.
        if (request.mode != ImportMode.REFERENCE) {
            return ImportProgress.Failed(RegistryCodes.FORMAT_UNSUPPORTED, "'${dir.name}' is a directory; a Hugging Face directory is imported by reference.")
        }
        // The directory is canonicalised first, so the stored paths are absolute and resolved.
        val checkpoint = when (val inspected = withContext(io) { HfDirectoryInspector.inspect(dir.canonicalFile) }) {
            is HfDirectoryInspector.Result.Refused -> return ImportProgress.Failed(inspected.code, inspected.message)
            is HfDirectoryInspector.Result.Ok -> inspected.checkpoint
        }
        // Shards are stat'ed and hashed one after another; a shard that can't be stat'ed ends the
        // whole import through the non-local return.
        val shards = checkpoint.weightFiles.map { name ->
            val f = File(checkpoint.dir, name)
            val stat = statOf(f.toPath()) ?: return ImportProgress.Failed(RegistryCodes.PATH_NOT_FOUND_ON_HOST, "'${f.path}' can't be read.")
            RefFile(f.path, stat.sizeBytes, stat.mtimeMs, stat.fileKey, hashWithProgress(f) {})
        }
        // The directory hash covers lines of name:sha joined by newlines in weightFiles order,
        // e.g. shards a and b give a:<sha of a>, a newline, then b:<sha of b>; renaming or
        // reordering a shard changes the hash and the id.
        val sha = sha256Hex(shards.joinToString("\n") { "${File(it.path).name}:${it.sha256}" })
        val id = ModelInstallId.forLocalFile(checkpoint.dir.name, sha)
        // An id that already lists, by id or alias, returns Done with alreadyRegistered and writes
        // nothing.
        existingRecord(id)?.let { return ImportProgress.Done(it, alreadyRegistered = true) }
        val ref = ReferenceRecord(
            id = id, path = checkpoint.dir.path, shards = shards, sizeBytes = shards.sumOf { it.sizeBytes },
            sha256 = sha, state = ModelStatus.AVAILABLE.wire, volume = VolumeInfo.detect(checkpoint.dir.toPath()),
            registeredAt = clock(), kind = ModelKind.MERGED_HF.wire, format = ModelFormat.SAFETENSORS_DIR.wire,
            displayName = request.name ?: checkpoint.dir.name, task = request.task?.name, license = checkpoint.license,
            meta = RefMeta(
                arch = checkpoint.arch, ctx = checkpoint.contextLength, eosTokenId = checkpoint.eosTokenId,
                paramCount = checkpoint.paramCount, hasChatTemplate = checkpoint.hasChatTemplate,
                chatTemplateSha256 = checkpoint.chatTemplate?.let { sha256Hex(it) },
            ),
        )
        // Success is judged by the record appearing after a refresh, not by the write returning.
        withContext(io) { writeRef(ref) }
        return find(refreshLocked(), id)?.let { ImportProgress.Done(it) }
            ?: ImportProgress.Failed(RegistryCodes.IMPORT_FAILED, "'$id' was written but does not list.")
    }

    private suspend fun importCopy(
        file: File,
        request: ImportRequest,
        header: GgufHeader,
        kind: ModelKind,
        name: String,
        sink: ProgressSink,
    ): ImportProgress {
        // The stage lives inside root, so the final renameTo moves a directory within the
        // registry's own tree.
        val stage = File(root, ".tmp_import_${clock()}")
        try {
            withContext(io) { stage.mkdirs() }
            val target = File(stage, "model.gguf")
            val copied = Ref.LongRef()
            // Progress totals use the source length; the copy, not the source, is hashed below, so
            // the hash describes the bytes that get installed.
            copyWithProgress(file, target) { done -> reportCopyProgress(sink, copied, file.length(), file, done) }
            val hashed = Ref.LongRef()
            val sha = hashWithProgress(target) { done -> reportHashProgress(sink, hashed, target.length(), target, done) }
            // The id is derived from the source file name and the content hash.
            val id = ModelInstallId.forLocalFile(file.name, sha)
            // A duplicate returns before the rename; the finally block still removes the staged
            // copy.
            existingRecord(id)?.let { return ImportProgress.Done(it, alreadyRegistered = true) }
            // Marks the move into managed storage; there are no byte counts for this step, so both
            // are zero.
            sink.bytes(ImportProgress.Promoting, 0, 0)
            val info = VersionInfo(
                id = id, version = sha.take(12), sizeBytes = target.length(), sha256 = sha,
                displayName = name, task = request.task?.name.orEmpty(),
                licenseSource = LicenseProvenance.USER_SUPPLIED.name, weightFile = target.name,
                origin = ModelOrigin.IMPORT_COPY.wire, kind = kind.wire, format = ModelFormat.GGUF.wire,
                location = ModelLocation.MANAGED.wire, arch = header.architecture, paramCount = header.parameterCount,
                ctxLen = header.contextLength, chatTemplateSha = header.chatTemplate?.let { sha256Hex(it) },
                eosTokenId = header.eosTokenId, baseModelId = request.baseModelId,
                sourceLicense = header.license, registeredAtEpochMs = clock(),
            )
            withContext(io) {
                writeVersionJson(stage, info)
                // version.json is written before the rename, so the directory reaches its final
                // name already holding it. A failed rename throws, and import turns that into
                // IMPORT_FAILED.
                if (!stage.renameTo(File(root, id))) error("Could not move the import into ${File(root, id).path}.")
            }
            val record = find(refreshLocked(), id)
                ?: return ImportProgress.Failed(RegistryCodes.IMPORT_FAILED, "'$id' was written but does not list.")
            return ImportProgress.Done(record)
        } finally {
            // Runs after success, duplicate and failure alike.
            cleanImportStage(stage)
        }
    }

    private suspend fun importReference(
        file: File,
        request: ImportRequest,
        header: GgufHeader,
        kind: ModelKind,
        name: String,
        sink: ProgressSink,
        emit: suspend (ImportProgress) -> Unit,
    ): ImportProgress {
        // The canonical file means a reference made through a relative path or a link records the
        // resolved file.
        val real = file.canonicalFile
        val stat = statOf(real.toPath()) ?: return ImportProgress.Failed(RegistryCodes.PATH_NOT_FOUND_ON_HOST, "'${real.path}' can't be read.")
        // A provisional id from path, size and mtime lets the record list before the hash is
        // known; the content-based id replaces it once hashing ends.
        val provisionalId = ModelInstallId.forProvisional(real.name, ModelInstallId.provisionalDigest(real.path, stat.sizeBytes, stat.mtimeMs))
        val refFile = RefFile(real.path, stat.sizeBytes, stat.mtimeMs, stat.fileKey)
        val draft = ReferenceRecord(
            id = provisionalId, path = real.path, sizeBytes = stat.sizeBytes, mtimeMs = stat.mtimeMs,
            fileKey = stat.fileKey, state = ModelStatus.HASHING.wire, volume = VolumeInfo.detect(real.toPath()),
            registeredAt = clock(), meta = header.toMeta(), kind = kind.wire, displayName = name,
            task = request.task?.name, license = header.license, baseModelId = request.baseModelId,
        )
        // The draft is written in HASHING state and listed at once, so the model is visible while
        // it is hashed; restat keeps it HASHING until then.
        withContext(io) { writeDraft(draft) }
        find(refreshLocked(), provisionalId)?.let { emit(ImportProgress.Registered(it)) }
        val hashed = Ref.LongRef()
        // Hashing happens while import still holds the lock, since import wraps all of importFile
        // in withLock.
        val sha = hashWithProgress(real) { done -> reportVerifyProgress(sink, hashed, stat.sizeBytes, real, done) }
        val newId = ModelInstallId.forLocalFile(real.name, sha)
        // The verified record carries the final id, the hash and one shard; hashReferenceImport
        // receives the draft as well as this record.
        val verified = draft.copy(id = newId, sha256 = sha, state = ModelStatus.AVAILABLE.wire, shards = listOf(refFile.copy(sha256 = sha)))
        return hashReferenceImport(newId, draft, verified)
    }

    /**
     * Hashing runs without the lock; only the write and refresh below take it.
     */
    override fun rehash(id: String): Flow<ImportProgress> = channelFlow {
        val ref = readRef(id)
        if (ref == null) {
            send(ImportProgress.Failed(RegistryCodes.MODEL_NOT_FOUND, "'$id' is not a reference record."))
            return@channelFlow
        }
        val sink = ProgressSink { p, _, _ -> send(p) }
        val file = File(ref.path)
        val hashed = Ref.LongRef()
        // A directory reference rehashes each stored shard with a fresh stat, keeping the stored
        // size and mtime when stat fails; a single file is hashed with progress instead.
        val hashedShards = if (file.isDirectory) ref.shards.map { s ->
            val f = File(s.path)
            val st = statOf(f.toPath())
            RefFile(s.path, st?.sizeBytes ?: s.sizeBytes, st?.mtimeMs ?: s.mtimeMs, st?.fileKey, hashWithProgress(f) {})
        } else null
        val sha = if (hashedShards != null) {
            // Same name:sha join as importDirectory, so an unchanged directory reproduces its
            // stored hash.
            sha256Hex(hashedShards.joinToString("\n") { "${File(it.path).name}:${it.sha256}" })
        } else {
            hashWithProgress(file) { done -> reportHashProgress(sink, hashed, file.length(), file, done) }
        }
        val stat = statOf(file.toPath())
        // The comparison ignores case. A mismatch fails without writing, so the record keeps its
        // current state; a reference with no stored hash accepts whatever hash it gets.
        if (ref.sha256 != null && !ref.sha256.equals(sha, ignoreCase = true)) {
            send(ImportProgress.Failed(RegistryCodes.INTEGRITY_MISMATCH, "'$id' no longer matches its registered SHA-256."))
            return@channelFlow
        }
        // A match clears changedDetail and resets the state to AVAILABLE; size and mtime take the
        // fresh stat, or the stored values when stat fails.
        val updated = ref.copy(
            sha256 = sha, state = ModelStatus.AVAILABLE.wire, changedDetail = null,
            sizeBytes = hashedShards?.sumOf { it.sizeBytes } ?: stat?.sizeBytes ?: ref.sizeBytes, mtimeMs = stat?.mtimeMs ?: ref.mtimeMs,
            shards = hashedShards ?: listOf(RefFile(ref.path, stat?.sizeBytes ?: ref.sizeBytes, stat?.mtimeMs ?: ref.mtimeMs, stat?.fileKey, sha)),
        )
        // Write and refresh run together under the lock, so the returned list already includes the
        // update.
        val record = lock.withLock {
            withContext(io) { writeUpdatedRef(updated) }
            find(refreshLocked(), id)
        }
        send(record?.let { ImportProgress.Done(it) } ?: ImportProgress.Failed(RegistryCodes.IMPORT_FAILED, "'$id' does not list."))
    }

    /**
     * Finds the record by id or alias under the lock, then removes by location: managed installs
     * lose their directory, references lose only their .refs record and the user's files stay.
     */
    override suspend fun remove(id: String): RemoveResult = lock.withLock {
        val record = find(refreshLocked(), id) ?: return@withLock RemoveResult.NotFound(id)
        when (record.location) {
            // Absent counts as success, so an install whose directory is already gone is still
            // cleared from the list.
            ModelLocation.MANAGED -> when (val outcome = removeInstallOutcome(record)) {
                InstallDirRemoval.Absent, InstallDirRemoval.Removed -> {
                    refreshLocked()
                    RemoveResult.Removed(record.id, record.location, userFilesKept = false)
                }
                is InstallDirRemoval.InUse ->
                    RemoveResult.Failed(record.id, RegistryCodes.DELETE_FAILED_FILE_IN_USE, outcome.message, outcome.leftovers)
            }
            else -> {
                val ref = readRefOf(record)
                // A record with no readable reference is treated as removed; a reference file that
                // can't be deleted fails with REGISTER_FAILED.
                if (ref != null && !withContext(io) { deleteOrGone(refFile(ref.id)) }) {
                    RemoveResult.Failed(record.id, RegistryCodes.REGISTER_FAILED, "Could not delete ${refFile(ref.id).path}.")
                } else {
                    refreshLocked()
                    RemoveResult.Removed(record.id, record.location, userFilesKept = true)
                }
            }
        }
    }

    /**
     * Copies a trained artifact into a managed install under the artifact's own id; an id that
     * already lists returns AlreadyRegistered before any copy.
     */
    override suspend fun promoteTrained(artifact: TrainedArtifact): PromoteResult = lock.withLock {
        val source = File(artifact.sourcePath)
        if (!source.isFile) return@withLock PromoteResult.Failed(RegistryCodes.FILE_MISSING, "'${source.path}' does not exist.")
        existingRecord(artifact.id)?.let { return@withLock PromoteResult.AlreadyRegistered(it) }
        val stage = File(root, ".tmp_promote_${clock()}")
        try {
            withContext(io) { stage.mkdirs() }
            val target = File(stage, source.name)
            copyWithProgress(source, target) {}
            val sha = hashWithProgress(target) {}
            // The copy, not the source, is compared case-insensitively with the expected hash when
            // one is given; a mismatch returns before the rename and the finally block removes the
            // stage.
            if (artifact.expectedSha256 != null && !artifact.expectedSha256.equals(sha, ignoreCase = true)) {
                return@withLock PromoteResult.Failed(RegistryCodes.INTEGRITY_MISMATCH, "'${artifact.id}' does not match its SHA-256.")
            }
            // A file that doesn't parse as GGUF is still promoted, with architecture, parameter
            // count, context length and EOS token left null.
            val header = (withContext(io) { FileByteSource(target).use { GgufHeaderReader.read(it) } } as? GgufReadResult.Parsed)?.header
            val info = VersionInfo(
                id = artifact.id, version = sha.take(12), sizeBytes = target.length(), sha256 = sha,
                displayName = artifact.displayName, task = artifact.task?.name.orEmpty(),
                licenseSource = LicenseProvenance.UNDECLARED.name, weightFile = target.name,
                origin = artifact.origin.wire, kind = artifact.kind.wire, format = ModelFormat.GGUF.wire,
                location = ModelLocation.MANAGED.wire, arch = header?.architecture, paramCount = header?.parameterCount,
                ctxLen = header?.contextLength, eosTokenId = header?.eosTokenId,
                jobId = artifact.lineage.jobId, specHash = artifact.lineage.specHash,
                resolvedHash = artifact.lineage.resolvedHash, datasetSha256 = artifact.lineage.datasetSha256,
                baseRef = artifact.lineage.baseRef, parentModelId = artifact.lineage.parentModelId,
                baseModelId = artifact.baseModelId, verification = artifact.verification,
                sourceLicense = artifact.baseLicense, registeredAtEpochMs = clock(),
            )
            withContext(io) {
                writeVersionJson(stage, info)
                if (!stage.renameTo(File(root, artifact.id))) error("Could not move '${artifact.id}' into the registry.")
            }
            find(refreshLocked(), artifact.id)?.let { PromoteResult.Registered(it) }
                ?: PromoteResult.Failed(RegistryCodes.REGISTER_FAILED, "'${artifact.id}' was written but does not list.")
        } finally {
            // Runs on every path, including the early integrity return.
            cleanPromoteStage(stage)
        }
    }

    /**
     * Builds a RUN-location reference around an existing record without copying or hashing; when
     * the path can't be stat'ed, size and mtime are recorded as 0.
     */
    override suspend fun registerLineageOnly(record: LocalModelRecord): PromoteResult = lock.withLock {
        val stat = statOf(File(record.path).toPath())
        val ref = ReferenceRecord(
            id = record.id, path = record.path, sizeBytes = stat?.sizeBytes ?: 0L, mtimeMs = stat?.mtimeMs ?: 0L,
            fileKey = stat?.fileKey, sha256 = record.sha256, state = ModelStatus.AVAILABLE.wire, registeredAt = clock(),
            origin = record.origin.wire, kind = record.kind.wire, format = record.format.wire,
            location = ModelLocation.RUN.wire, displayName = record.displayName, task = record.task,
            licenseProvenance = record.licenseProvenance.name, license = record.license,
            baseModelId = record.baseModelId, lineage = record.lineage, verification = record.verification,
        )
        // Delegates to the two-argument overload while still inside the lock.
        registerLineageOnly(record, ref)
    }

    // --- mapping -------------------------------------------------------------

    private fun ScannedInstall.toRecord(): LocalModelRecord {
        // An install with a blank weight file name is read as holding model.gguf.
        val weight = info.weightFile.ifBlank { "model.gguf" }
        val lineage = LineageInfo(info.jobId, info.specHash, info.resolvedHash, info.datasetSha256, info.baseRef, info.parentModelId)
        // Blank strings from version.json become null or fall back (display name to id); unknown
        // wire values fall back to CATALOG, GGUF and MANAGED; sourceLicense wins over license; the
        // status comes only from whether the scan found the weights.
        return LocalModelRecord(
            id = info.id,
            displayName = info.displayName.ifBlank { info.id },
            origin = ModelOrigin.fromWire(info.origin) ?: ModelOrigin.CATALOG,
            kind = ModelKind.fromWire(info.kind),
            format = ModelFormat.fromWire(info.format) ?: ModelFormat.GGUF,
            location = ModelLocation.fromWire(info.location) ?: ModelLocation.MANAGED,
            path = File(dir, weight).path,
            shards = info.shards.map { File(dir, it.name).path },
            sha256 = info.sha256.ifBlank { null },
            sizeBytes = info.sizeBytes,
            arch = info.arch,
            paramCount = info.paramCount,
            quant = info.quantization,
            ctxLen = info.ctxLen,
            hasChatTemplate = info.chatTemplateSha != null,
            chatTemplateSha256 = info.chatTemplateSha,
            eosTokenId = info.eosTokenId,
            task = info.task.ifBlank { null },
            status = if (weightsPresent) ModelStatus.AVAILABLE else ModelStatus.MISSING,
            verification = info.verification,
            lineage = lineage.takeUnless { it.isEmpty },
            baseModelId = info.baseModelId,
            licenseProvenance = LicenseProvenance.fromPersisted(info.licenseSource),
            license = info.sourceLicense ?: info.license.ifBlank { null },
            licenseNote = info.licenseNote,
        )
    }

    /**
     * Unlike managed installs, a reference with one shard reports no shards so callers use path;
     * an unknown state reads as AVAILABLE.
     */
    private fun ReferenceRecord.toRecord(): LocalModelRecord = LocalModelRecord(
        id = id,
        displayName = displayName.ifBlank { id },
        origin = ModelOrigin.fromWire(origin) ?: ModelOrigin.IMPORT_REF,
        kind = ModelKind.fromWire(kind),
        format = ModelFormat.fromWire(format) ?: ModelFormat.GGUF,
        location = ModelLocation.fromWire(location) ?: ModelLocation.REFERENCE,
        path = path,
        shards = shards.map { it.path }.takeIf { it.size > 1 }.orEmpty(),
        sha256 = sha256,
        sizeBytes = sizeBytes,
        arch = meta.arch,
        paramCount = meta.paramCount,
        quant = meta.quant,
        ctxLen = meta.ctx,
        hasChatTemplate = meta.hasChatTemplate,
        chatTemplateSha256 = meta.chatTemplateSha256,
        eosTokenId = meta.eosTokenId,
        task = task,
        status = ModelStatus.fromWire(state) ?: ModelStatus.AVAILABLE,
        verification = verification,
        lineage = lineage,
        baseModelId = baseModelId,
        licenseProvenance = LicenseProvenance.fromPersisted(licenseProvenance),
        license = license,
        licenseNote = licenseNote,
        aliases = aliases,
        volume = volume,
    )

    /**
     * Only the chat template's SHA-256 is kept, not the template text.
     */
    private fun GgufHeader.toMeta() = RefMeta(
        arch = architecture, generalType = type, fileType = fileType, ctx = contextLength,
        chatTemplateSha256 = chatTemplate?.let { sha256Hex(it) }, eosTokenId = eosTokenId,
        paramCount = parameterCount, quant = quant, hasChatTemplate = hasChatTemplate,
    )

    // --- byte work -----------------------------------------------------------

    private suspend fun copyWithProgress(from: File, to: File, report: suspend (Long) -> Unit) {
        // 1 MiB buffer; report gets the running total after every chunk read, so a 3 MiB file
        // reports roughly three times.
        val buffer = ByteArray(1 shl 20)
        var done = 0L
        withContext(io) {
            from.inputStream().use { input ->
                to.outputStream().use { output ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // report runs on the io dispatcher, inside withContext.
                        report(done)
                    }
                }
            }
        }
    }

    private suspend fun hashWithProgress(file: File, report: suspend (Long) -> Unit): String = withContext(io) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(1 shl 20)
        var done = 0L
        file.inputStream().use { input ->
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
                done += n
                report(done)
            }
        }
        // Lower-case hex, two digits per byte, 64 characters for SHA-256; the comparisons in
        // rehash and promoteTrained ignore case anyway.
        digest.digest().joinToString("") { "%02x".format(it) }
    }
}

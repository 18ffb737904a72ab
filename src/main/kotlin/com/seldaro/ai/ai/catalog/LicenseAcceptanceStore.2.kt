/*
 * Keeps a persisted set of (model, license) acceptances. All access goes through one Mutex. load
 * reads and parses the JSON file once and then serves the cached mutable list, and accept appends
 * to that list and rewrites the whole file. After the first load, reads never touch disk, so later
 * changes to the file are not seen.
 */
package com.seldaro.ai.ai.catalog

import com.seldaro.ai.ai.ModelLicense
import com.seldaro.ai.platform.FileSystem
import com.seldaro.ai.platform.Logger
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The on-device record of which models' licenses the user has accepted.
 *
 * Each acceptance is stored with its timestamp in the JSON file at [filePath] and cached in
 * memory after the first read.
 */
class LicenseAcceptanceStore(
    private val fileSystem: FileSystem,
    private val filePath: String,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // prettyPrint keeps the file readable, and ignoreUnknownKeys lets records with extra fields
    // still load.
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    // Guards both the cache and file writes, so concurrent accepts can't both add the same pair or
    // interleave their writes.
    private val mutex = Mutex()
    // Null until the first load; after that it is the single source for every read.
    private var cache: MutableList<LicenseAcceptance>? = null

    /** Every recorded acceptance, oldest → newest. */
    suspend fun all(): List<LicenseAcceptance> = mutex.withLock { load().toList() }

    /** Whether the user has accepted the given license for the given model. */
    suspend fun isAccepted(modelId: String, license: ModelLicense): Boolean {
        if (license == ModelLicense.UNKNOWN) return false // nothing concrete to accept
        return mutex.withLock {
            // Matches on the license enum's name as stored, so renaming an enum constant would
            // orphan existing records.
            load().any { it.modelId == modelId && it.license == license.name }
        }
    }

    /**
     * Records the user's acceptance. Idempotent: re-accepting an already-accepted
     * (model, license) pair is a no-op. Returns the timestamp of the acceptance.
     */
    suspend fun accept(
        modelId: String,
        license: ModelLicense,
        sourceId: String,
        sourceUrl: String? = null,
    ): Long {
        // Taken before the lock, so a duplicate accept returns this call's time, not the stored
        // acceptedAt.
        val at = now()
        // UNKNOWN is never recorded, so isAccepted keeps returning false for it.
        if (license == ModelLicense.UNKNOWN) return at
        mutex.withLock {
            val records = load()
            // Pairs match on model id and license name only, so a second accept from another
            // source or URL adds nothing.
            if (records.none { it.modelId == modelId && it.license == license.name }) {
                records.add(
                    LicenseAcceptance(
                        modelId = modelId,
                        license = license.name,
                        acceptedAtEpochMs = at,
                        sourceId = sourceId,
                        sourceUrl = sourceUrl,
                    ),
                )
                // A failed write is only logged, so the new record still lives in the cache and
                // counts as accepted until the process restarts.
                persist(records)
            }
        }
        return at
    }

    // Must run with the mutex held, since it reads and sets the unguarded cache.
    private suspend fun load(): MutableList<LicenseAcceptance> {
        // After the first load the file is never re-read; callers get the live list, which is why
        // all() copies it.
        cache?.let { return it }
        // A missing or unreadable file is treated the same as an empty one.
        val text = runCatching { fileSystem.readFile(filePath) }.getOrNull()
        val parsed: MutableList<LicenseAcceptance> =
            if (text.isNullOrBlank()) {
                mutableListOf()
            } else {
                runCatching { json.decodeFromString<List<LicenseAcceptance>>(text).toMutableList() }
                    .getOrElse {
                        // Corrupt record: fail soft to an empty set. Persisting on the next accept rewrites it.
                        Logger.w(TAG, "license-acceptances.json is unreadable; starting a fresh in-memory record")
                        mutableListOf()
                    }
            }
        // The empty fallback is cached too, so a corrupt file is not parsed again.
        cache = parsed
        return parsed
    }

    private suspend fun persist(records: List<LicenseAcceptance>) {
        // The whole list is rewritten each time rather than appended to.
        runCatching { fileSystem.writeFile(filePath, json.encodeToString(records)) }
            .onFailure { Logger.w(TAG, "could not persist license acceptances: ${it.message}") }
    }

    private companion object {
        const val TAG = "LicenseAcceptanceStore"
    }
}

package com.seldaro.ai.engine.registry

import kotlinx.serialization.Serializable

/**
 * A **reference** (never a copy): one or more shards / files living at their
 * current path. Records the real path together with size/mtime/fileKey.
 */
@Serializable
data class ReferenceRecord(
    val id: String,
    /** Primary real path (main shard). */
    val path: String,
    /** All shards. */
    val shards: List<RefFile> = emptyList(),
    val files: List<RefFile> = emptyList(),

    val sizeBytes: Long = 0L,
    val mtimeMs: Long = 0L,
    val fileKey: String? = null,
    val sha256: String? = null,

    val state: String,
    val volume: VolumeFlags = VolumeFlags(),
    val registeredAt: Long = 0L,
    val meta: RefMeta = RefMeta(),

    val origin: String = ModelOrigin.IMPORT_REF.wire,
    val kind: String = ModelKind.MODEL.wire,
    val format: String = ModelFormat.GGUF.wire,
    val location: String = ModelLocation.REFERENCE.wire,
    val displayName: String = "",
    val task: String? = null,
    val aliases: List<String> = emptyList(),
    val licenseProvenance: String = "USER_SUPPLIED",
    val licenseNote: String? = null,
    val license: String? = null,
    val baseModelId: String? = null,
    val lineage: LineageInfo? = null,
    val verification: String? = null,
    val changedDetail: String? = null,
)

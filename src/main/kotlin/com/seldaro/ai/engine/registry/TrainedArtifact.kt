/*
 * Immutable description of a trained artifact, whose defaults mark it as a trained chat model
 * promoted by hardlink or copy.
 */
package com.seldaro.ai.engine.registry

import com.seldaro.ai.ai.ModelTask

/**
 * Only id, sourcePath, variant and displayName are required; checksum, verification and base-model
 * fields stay null unless supplied.
 */
data class TrainedArtifact(
    val id: String,
    val sourcePath: String,
    val variant: String,
    val displayName: String,
    val origin: ModelOrigin = ModelOrigin.TRAINED,
    val kind: ModelKind = ModelKind.MODEL,
    val task: ModelTask? = ModelTask.CHAT,
    val lineage: LineageInfo = LineageInfo(),
    val verification: String? = null,
    val baseLicense: String? = null,
    val baseModelId: String? = null,
    val expectedSha256: String? = null,
    val mode: PromoteMode = PromoteMode.HARDLINK_OR_COPY
)

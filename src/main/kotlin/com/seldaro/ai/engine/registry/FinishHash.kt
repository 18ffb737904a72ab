package com.seldaro.ai.engine.registry

/**
 * Land the verified reference record. If the id changed, the reference file under the ORIGINAL id is
 * deleted too, so the re-keyed record is the only one.
 */
internal suspend fun DesktopLocalModelRegistry.finishHash(hashed: ReferenceRecord, newId: String, ref: ReferenceRecord) {
    // Written first, so if this throws, the file under the original id stays.
    writeRef(hashed)
    if (newId != ref.id) refFile(ref.id).delete()
}

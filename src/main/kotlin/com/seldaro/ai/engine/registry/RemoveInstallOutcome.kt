package com.seldaro.ai.engine.registry

import com.seldaro.ai.engine.InstallDirRemoval
import com.seldaro.ai.engine.removeInstallDirectory

/** Remove the record's install directory under the registry root, stamped with the clock's current time. */
internal suspend fun DesktopLocalModelRegistry.removeInstallOutcome(record: LocalModelRecord): InstallDirRemoval {
    // The clock is read once here, so the removal carries that single timestamp.
    val removal = removeInstallDirectory(root, record.id, clock())
    return removal
}

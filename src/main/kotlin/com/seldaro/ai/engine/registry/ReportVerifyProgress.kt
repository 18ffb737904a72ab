package com.seldaro.ai.engine.registry

import java.io.File
import kotlin.jvm.internal.Ref

/** Whole-set progress, cumulative across files, published as a hashing state. */
internal suspend fun reportVerifyProgress(
    sink: DesktopLocalModelRegistry.ProgressSink,
    before: Ref.LongRef,
    total: Long,
    file: File,
    done: Long,
) = sink.bytes(ImportProgress.Hashing(before.element + done, total, file.name), before.element + done, total)

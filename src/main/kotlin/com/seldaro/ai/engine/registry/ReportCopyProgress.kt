package com.seldaro.ai.engine.registry

import java.io.File
import kotlin.jvm.internal.Ref

/** Cumulative across files, so the bar never resets between shards. */
internal suspend fun reportCopyProgress(
    sink: DesktopLocalModelRegistry.ProgressSink,
    copiedBefore: Ref.LongRef,
    total: Long,
    from: File,
    done: Long,
) = sink.bytes(ImportProgress.Copying(copiedBefore.element + done, total, from.name), copiedBefore.element + done, total)

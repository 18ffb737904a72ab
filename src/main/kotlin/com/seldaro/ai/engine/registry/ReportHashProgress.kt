package com.seldaro.ai.engine.registry

import java.io.File
import kotlin.jvm.internal.Ref

/** Reports hashing progress, counted on top of the bytes hashed before this file. */
internal suspend fun reportHashProgress(
    sink: DesktopLocalModelRegistry.ProgressSink,
    before: Ref.LongRef,
    total: Long,
    file: File,
    done: Long,
) = sink.bytes(ImportProgress.Hashing(before.element + done, total, file.name), before.element + done, total)

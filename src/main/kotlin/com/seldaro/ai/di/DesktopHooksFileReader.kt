package com.seldaro.ai.di

import com.seldaro.ai.agent.HooksFileReader
import java.io.File

/** Reads `~/.seldaro/hooks.json` on desktop; absence is not an error. */
internal object DesktopHooksFileReader : HooksFileReader {
    override suspend fun read(): String? {
        // Without a user.home property no hooks file is looked for.
        val home = System.getProperty("user.home") ?: return null
        val f = File(home, ".seldaro/hooks.json")
        return if (f.isFile && f.canRead()) f.readText() else null
    }
}

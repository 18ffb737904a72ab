// Stand-in for the maker's SDK local storage (com.seldaro:core / storage): the stand-ins keep their
// small records as JSON files under `<SELDARO_HOME>/sdk`.
package com.seldaro.core.storage

import com.seldaro.core.network.AppJson
import java.io.File
import kotlinx.serialization.KSerializer

internal object SdkStore {
    /** `SELDARO_HOME`, else the `seldaro.home` property, else `~/.seldaro-ai`. */
    fun home(): File {
        val userHome = System.getProperty("user.home").orEmpty().ifBlank { "." }
        val override = System.getenv("SELDARO_HOME")?.trim()?.takeIf { it.isNotEmpty() }
            ?: System.getProperty("seldaro.home")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return File(userHome, ".seldaro-ai").absoluteFile
        return File(if (override == "~" || override.startsWith("~/")) userHome + override.drop(1) else override).absoluteFile
    }

    fun file(name: String): File = File(home(), "sdk").also { it.mkdirs() }.resolve(name)

    @Synchronized
    fun <T> read(name: String, serializer: KSerializer<T>): T? {
        val f = file(name)
        if (!f.isFile) return null
        return runCatching { AppJson.json.decodeFromString(serializer, f.readText()) }.getOrNull()
    }

    @Synchronized
    fun <T> write(name: String, serializer: KSerializer<T>, value: T) {
        val f = file(name)
        val tmp = File(f.parentFile, "${f.name}.tmp")
        tmp.writeText(AppJson.json.encodeToString(serializer, value))
        if (!tmp.renameTo(f)) {
            f.writeText(tmp.readText())
            tmp.delete()
        }
    }

    @Synchronized
    fun delete(name: String) {
        file(name).delete()
    }
}

/*
 * Checks the order AppDirs.resolveHome uses to pick the home directory. A fixed environment
 * supplies the values, so no real variables or system properties are read.
 */
package com.seldaro.ai.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class AppDirsTest {
    @Test
    fun homeComesFromEnvThenPropertyThenUserHome() {
        val user = mapOf("user.home" to "/u")
        fun home(env: Map<String, String>, props: Map<String, String>) =
            AppDirs.resolveHome(AppDirsEnvironment.Fixed(env, user + props))

        assertEquals(File("/env/home"), home(mapOf("SELDARO_HOME" to "/env/home"), mapOf("seldaro.home" to "/prop")))
        // A blank variable counts as unset. A leading ~ expands against user.home, so ~/data gives
        // /u/data.
        assertEquals(File("/prop"), home(mapOf("SELDARO_HOME" to "  "), mapOf("seldaro.home" to "/prop")))
        assertEquals(File("/u/data"), home(emptyMap(), mapOf("seldaro.home" to "~/data")))
        assertEquals(File("/u/.seldaro-ai"), home(emptyMap(), emptyMap()))
    }
}

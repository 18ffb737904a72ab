/*
 * Supplies environment-variable and system-property lookups to AppDirs, either from the running
 * JVM or from fixed maps.
 */
package com.seldaro.ai.platform

interface AppDirsEnvironment {
    fun env(name: String): String?
    fun property(name: String): String?

    object System : AppDirsEnvironment {
        override fun env(name: String): String? = java.lang.System.getenv(name)
        override fun property(name: String): String? = java.lang.System.getProperty(name)
    }

    /**
     * Names missing from the maps read as null, just like an unset variable or property.
     */
    class Fixed(
        private val env: Map<String, String> = emptyMap(),
        private val properties: Map<String, String> = emptyMap(),
    ) : AppDirsEnvironment {
        override fun env(name: String): String? = env[name]
        override fun property(name: String): String? = properties[name]
    }
}

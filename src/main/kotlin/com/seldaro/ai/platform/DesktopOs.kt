package com.seldaro.ai.platform

/**
 * Coarse OS family of the desktop host.
 *
 * macOS and Linux count as POSIX; only Windows does not.
 */
enum class DesktopOs {
    MACOS,
    LINUX,
    WINDOWS,
    OTHER,
    ;

    /** True for every family except Windows. */
    fun isPosix(): Boolean = this != WINDOWS

    companion object {
        /**
         * Classifies a JVM `os.name` system-property value by its prefix.
         */
        fun fromOsName(osName: String?): DesktopOs {
            // A null name becomes empty and falls through to OTHER. Lowercasing makes the prefix
            // checks case-insensitive.
            val name = osName.orEmpty().lowercase()
            return when {
                name.startsWith("windows") -> WINDOWS
                name.startsWith("mac") || name.startsWith("darwin") -> MACOS
                name.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }

        /**
         * Reads the system property on every call; the result is not cached.
         */
        fun current(): DesktopOs = fromOsName(System.getProperty("os.name"))
    }
}

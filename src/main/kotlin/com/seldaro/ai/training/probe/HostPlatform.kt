package com.seldaro.ai.training.probe

import com.seldaro.ai.platform.DesktopOs
import java.util.Locale

/**
 * A host's normalized `os`/`arch` identity. `os` is `linux`/`macos`/`windows`
 * (or the lowercased raw name for other systems).
 *
 * [of] normalizes raw `os.name`/`os.arch` values: `amd64`, `x86-64` and `x64`
 * become `x86_64`; ARM64 is `aarch64` on Linux and `arm64` elsewhere.
 */
data class HostPlatform(val os: String, val arch: String) {

    /** `linux-x86_64`-style key. */
    val key: String get() = "$os-$arch"

    /** The [DesktopOs] matching [os]; `OTHER` for anything else. */
    val desktopOs: DesktopOs
        get() = when (os) {
            LINUX -> DesktopOs.LINUX
            MACOS -> DesktopOs.MACOS
            WINDOWS -> DesktopOs.WINDOWS
            else -> DesktopOs.OTHER
        }

    companion object {
        const val LINUX = "linux"
        const val MACOS = "macos"
        const val WINDOWS = "windows"

        /** Normalized identity from JVM/SSH `os.name`/`os.arch` values. */
        fun of(osName: String?, osArch: String?): HostPlatform {
            // The OS is resolved first because the ARM64 arch spelling depends on it.
            val os = when (DesktopOs.fromOsName(osName)) {
                DesktopOs.MACOS -> MACOS
                DesktopOs.LINUX -> LINUX
                DesktopOs.WINDOWS -> WINDOWS
                // Other systems keep their lowercased raw name, and a null or blank name becomes
                // "unknown".
                DesktopOs.OTHER -> osName.orEmpty().lowercase(Locale.ROOT).ifBlank { "unknown" }
            }
            // Locale.ROOT keeps lowercasing independent of the JVM's default locale.
            val rawArch = osArch.orEmpty().lowercase(Locale.ROOT)
            // Both ARM64 spellings become "aarch64" on linux and "arm64" on every other OS.
            // Unrecognized values pass through lowercased, and blank ones become "unknown".
            val arch = when (rawArch) {
                "x86_64", "amd64", "x86-64", "x64" -> "x86_64"
                "arm64", "aarch64" -> if (os == LINUX) "aarch64" else "arm64"
                else -> rawArch.ifBlank { "unknown" }
            }
            return HostPlatform(os, arch)
        }

        /** The current JVM's own platform. */
        fun current(): HostPlatform = of(System.getProperty("os.name"), System.getProperty("os.arch"))
    }
}

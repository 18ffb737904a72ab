package com.seldaro.ai.cli

import com.seldaro.ai.platform.DesktopOs
import java.io.File

/** Everything the service commands read from the environment, gathered in one place. */
internal class ServiceHost(
    /** The detected OS. */
    val os: DesktopOs,
    /** The absolute home directory. */
    val home: File,
    /** The account name; may be blank. */
    val user: String,
    /** An absolute `$XDG_CONFIG_HOME`; null when unset, blank or relative, and ~/.config is used then. */
    val xdgConfigHome: File?,
    /** The tool runner. */
    val runner: ServiceCommandRunner,
) {
    /** The directory that [xdgConfigHome] (or ~/.config) resolves to — nothing guarantees it exists. */
    val unitDir: File get() = File(xdgConfigHome ?: File(home, ".config"), "systemd/user")

    /** The launcher [SystemdUnitTemplate.LAUNCHER_SPEC] names. */
    val launcher: File get() = File(home, SystemdUnitTemplate.LAUNCHER_RELATIVE)

    /** The file that [SystemdUnitTemplate.ENV_FILE_SPEC] names. */
    val envFile: File get() = File(home, SystemdUnitTemplate.ENV_FILE_RELATIVE)

    /**
     * A blank user.home falls back to ".", made absolute against the working directory; a blank
     * user.name falls back to $USER, which may also be empty. Example: home /home/a with
     * XDG_CONFIG_HOME unset gives unitDir /home/a/.config/systemd/user.
     */
    companion object {
        /** Reads the real process environment. */
        fun system(): ServiceHost = ServiceHost(
            os = DesktopOs.current(),
            home = File(System.getProperty("user.home").orEmpty().ifBlank { "." }).absoluteFile,
            user = System.getProperty("user.name").orEmpty().ifBlank { System.getenv("USER").orEmpty() },
            xdgConfigHome = System.getenv("XDG_CONFIG_HOME")
                ?.takeIf { it.isNotBlank() }
                ?.let(::File)
                // Only an absolute path is honored.
                ?.takeIf { it.isAbsolute },
            runner = ServiceCommandRunner.Default,
        )
    }
}

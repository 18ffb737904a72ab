/*
 * Supplies the desktop JVM's platform services, creating one file system, credential store and
 * process runner per provider, and adds a file log sink when the provider is constructed.
 */
package com.seldaro.ai.platform

import java.io.File

/**
 * Desktop (JVM) implementation of [PlatformProvider].
 *
 * Locations come from `AppDirs`.
 */
class DesktopPlatformProvider : PlatformProvider {
    override val platformName: String = "Desktop"
    override val fileSystem: FileSystem = DesktopFileSystem()
    override val credentialStorage: CredentialStorage = DesktopCredentialStorage()
    override val processRunner: ProcessRunner = DesktopProcessRunner()

    /**
     * Computed on each read, so it follows whatever AppDirs.home() returns at that time.
     */
    override val databasePath: String
        get() = File(AppDirs.home(), "index.db").absolutePath

    init {
        // Wire file logging
        val fileSink = FileSink(File(AppDirs.logs(), "app.log"))
        Logger.addSink(fileSink)
    }
}

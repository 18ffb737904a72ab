/*
 * Bundles the desktop file system, encrypted credential store and process runner, and keeps
 * credentials, logs and the index database together under the user's home .seldaro-ai directory.
 */
package com.seldaro.ai.platform

import java.io.File

class DesktopPlatformProvider : PlatformProvider {
    override val fileSystem: FileSystem = DesktopFileSystem()
    /**
     * Its constructor creates .seldaro-ai and loads or generates the master key, so creating this
     * provider already reads and writes disk.
     */
    override val credentialStorage: CredentialStorage = DesktopCredentialStorage()
    override val processRunner: ProcessRunner = DesktopProcessRunner()
    override val platformName: String = "Desktop"

    init {
        val logDir = File(System.getProperty("user.home"), ".seldaro-ai/logs")
        logDir.mkdirs()
        Logger.addSink(FileSink(File(logDir, "app.log")))
    }

    override fun getDatabasePath(): String {
        val appDir = File(System.getProperty("user.home"), ".seldaro-ai")
        appDir.mkdirs()
        return File(appDir, "index.db").absolutePath
    }
}

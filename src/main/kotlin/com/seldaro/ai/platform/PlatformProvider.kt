/*
 * Bundles the file, credential and process services plus the database path and platform name.
 */
package com.seldaro.ai.platform

interface PlatformProvider {
    val fileSystem: FileSystem
    val credentialStorage: CredentialStorage
    val processRunner: ProcessRunner
    val databasePath: String
    val platformName: String
}

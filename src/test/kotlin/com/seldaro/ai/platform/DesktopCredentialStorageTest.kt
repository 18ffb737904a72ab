/*
 * Checks that DesktopCredentialStorage keeps a secret under the app home, where a fresh instance
 * can read it back. The secret must not appear as plain text in the stored file, and it must be
 * gone after delete.
 */
package com.seldaro.ai.platform

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class DesktopCredentialStorageTest {
    @Test
    fun keepsASecretEncryptedAcrossInstancesAndRemovesIt() {
        val home = Files.createTempDirectory("seldaro-home").toFile()
        // Points the home at a temp directory. The previous value is kept so the finally block can
        // restore it, or clear it if there was none.
        val previous = System.setProperty(AppDirs.HOME_PROPERTY, home.path)
        try {
            val storeDir = AppDirs.home()
            DesktopCredentialStorage().set("l1test_secret", "s3cret-value")

            val reopened = DesktopCredentialStorage()
            assertEquals("s3cret-value", reopened.get("l1test_secret"))
            assertFalse(File(storeDir, "credentials.properties").readText().contains("s3cret-value"))

            reopened.delete("l1test_secret")
            assertNull(DesktopCredentialStorage().get("l1test_secret"))
        } finally {
            if (previous == null) System.clearProperty(AppDirs.HOME_PROPERTY) else System.setProperty(AppDirs.HOME_PROPERTY, previous)
            home.deleteRecursively()
        }
    }
}

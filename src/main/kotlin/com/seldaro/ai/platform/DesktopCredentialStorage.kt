package com.seldaro.ai.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Properties
import java.util.prefs.Preferences

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypted credential store backed by a PKCS12 keystore + a properties
 * file holding the AES-256-GCM-wrapped secrets.
 *
 * Files (under the app-home directory by default `~/.seldaro-ai/`,
 * overridable via the `SELDARO_HOME` env var or `seldaro.home` property):
 *   - `credentials.p12` — PKCS12 keystore containing a single AES-256 secret-key entry.
 *   - `credentials.salt` — 32-byte random salt that seeds the keystore password.
 *   - `credentials.properties` — key→base64(iv):base64(ciphertext) entries.
 *
 * Threat model notes:
 *   - The keystore password is derived from the salt file stored in the same
 *     directory, so anyone able to read that whole directory can decrypt the entries.
 *   - Does NOT protect against an attacker with code execution as the user.
 */
class DesktopCredentialStorage(
    private val storeDir: File = AppDirs.home(),
) : CredentialStorage {

    private val keystoreFile = File(storeDir, "credentials.p12")
    private val saltFile = File(storeDir, "credentials.salt")
    private val credentialsFile = File(storeDir, "credentials.properties")

    private val secureRandom = SecureRandom()
    private val masterKey: SecretKey
    private var cachedProperties: Properties = Properties()

    init {
        storeDir.mkdirs()
        applyOwnerOnlyPermissions(storeDir)
        masterKey = loadOrCreateMasterKey()
        cachedProperties = readPropertiesFromDisk()
        migrateLegacyPlaintextPrefs()
    }

    override fun get(key: String): String? {
        val envKey = key.uppercase().replace('.', '_').replace('-', '_')
        System.getenv(envKey).takeUnless { it.isNullOrBlank() }?.let { return it }

        val stored = cachedProperties.getProperty(key) ?: return null
        return decrypt(stored)
    }

    override fun set(key: String, value: String) {
        cachedProperties.setProperty(key, encrypt(value))
        writeProperties(cachedProperties)
    }

    override fun delete(key: String) {
        if (cachedProperties.remove(key) != null) {
            writeProperties(cachedProperties)
        }
    }

    override fun isEncryptedAtRest(): Boolean = true

    private fun encrypt(plain: String): String {
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        }
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        return "${encoder.encodeToString(iv)}:${encoder.encodeToString(ciphertext)}"
    }

    private fun decrypt(stored: String): String? {
        val parts = stored.split(":")
        if (parts.size != 2) {
            Logger.w(TAG, "Refusing to decrypt malformed credential entry (expected iv:ciphertext, got ${parts.size} parts)")
            return null
        }
        return try {
            val iv = Base64.getDecoder().decode(parts[0])
            val ciphertext = Base64.getDecoder().decode(parts[1])
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORM).apply {
                init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            }
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to decrypt credential — store may be corrupted or tampered with", e)
            null
        }
    }

    private fun loadOrCreateMasterKey(): SecretKey {
        val password = loadOrCreatePassword()
        val keystore = KeyStore.getInstance(KEYSTORE_TYPE)
        if (keystoreFile.exists()) {
            try {
                keystoreFile.inputStream().use { keystore.load(it, password) }
                (keystore.getKey(KEY_ALIAS, password) as? SecretKey)?.let { return it }
            } catch (e: Exception) {
                Logger.e(TAG, "Existing keystore at ${keystoreFile.absolutePath} could not be opened; regenerating. Stored credentials will be unrecoverable.", e)
                keystoreFile.delete()
                credentialsFile.delete()
            }
        }

        keystore.load(null, password)
        val keyGen = KeyGenerator.getInstance("AES").apply {
            init(MASTER_KEY_BITS, secureRandom)
        }
        val generated = keyGen.generateKey()
        keystore.setKeyEntry(KEY_ALIAS, generated, password, null)
        keystoreFile.outputStream().use { keystore.store(it, password) }
        applyOwnerOnlyPermissions(keystoreFile)
        return generated
    }

    private fun loadOrCreatePassword(): CharArray {
        val saltBytes = if (saltFile.exists()) {
            saltFile.readBytes()
        } else {
            val newSalt = ByteArray(SALT_LENGTH_BYTES).also { secureRandom.nextBytes(it) }
            saltFile.writeBytes(newSalt)
            applyOwnerOnlyPermissions(saltFile)
            newSalt
        }
        // The Base64 form of the salt serves as the keystore password.
        return Base64.getEncoder().encodeToString(saltBytes).toCharArray()
    }

    private fun readPropertiesFromDisk(): Properties {
        val props = Properties()
        if (credentialsFile.exists()) {
            credentialsFile.inputStream().use(props::load)
        }
        return props
    }

    private fun writeProperties(props: Properties) {
        credentialsFile.outputStream().use { props.store(it, "seldaro-ai encrypted credentials — do not edit") }
        applyOwnerOnlyPermissions(credentialsFile)
    }

    private fun migrateLegacyPlaintextPrefs() {
        // Move any plaintext values left in the legacy java.util.prefs node
        // into the encrypted store once, then remove the legacy node.

        val props = cachedProperties
        if (props.getProperty(MIGRATION_FLAG) == "true") return

        val legacyNode = Preferences.userNodeForPackage(DesktopCredentialStorage::class.java)

        val legacyKeys = try {
            legacyNode.keys()
        } catch (e: Exception) {
            Logger.w(TAG, "Could not enumerate legacy Preferences node; skipping migration", e)
            props.setProperty(MIGRATION_FLAG, "true")
            writeProperties(props)
            return
        }

        var migrated = 0
        for (legacyKey in legacyKeys) {
            val legacyValue = legacyNode.get(legacyKey, null) ?: continue
            props.setProperty(legacyKey, encrypt(legacyValue))
            migrated++
        }

        props.setProperty(MIGRATION_FLAG, "true")
        writeProperties(props)

        if (migrated > 0) {
            try {
                legacyNode.removeNode()
                legacyNode.flush()
            } catch (e: Exception) {
                Logger.w(TAG, "Migrated $migrated credential(s) but could not remove legacy plaintext node", e)
                return
            }
            Logger.i(TAG, "Migrated $migrated credential(s) from plaintext Preferences to encrypted store")
        }
    }

    private fun applyOwnerOnlyPermissions(file: File) {
        // Only meaningful on POSIX filesystems; silently no-op elsewhere.
        val path = file.toPath()
        if (!path.fileSystem.supportedFileAttributeViews().contains("posix")) return
        try {
            val perms = if (file.isDirectory) {
                PosixFilePermissions.fromString("rwx------")
            } else {
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            }
            Files.setPosixFilePermissions(path, perms)
        } catch (e: Exception) {
            Logger.w(TAG, "Could not tighten POSIX permissions on ${file.absolutePath}", e)
        }
    }

    private companion object {
        const val TAG = "DesktopCredentialStorage"
        const val KEYSTORE_TYPE = "PKCS12"
        const val KEY_ALIAS = "seldaro_ai_master"
        const val AES_GCM_TRANSFORM = "AES/GCM/NoPadding"
        const val GCM_IV_LENGTH_BYTES = 12
        const val GCM_TAG_LENGTH_BITS = 128
        const val MASTER_KEY_BITS = 256
        const val SALT_LENGTH_BYTES = 32
        const val MIGRATION_FLAG = "__migrated_from_prefs__"
    }
}

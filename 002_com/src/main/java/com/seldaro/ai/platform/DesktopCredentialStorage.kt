package com.seldaro.ai.platform

import java.io.File
import java.nio.file.Files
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
 * Desktop implementation of [CredentialStorage] with encryption at rest.
 *
 * Every secret is AES-256/GCM-encrypted with a random per-installation master key. The master key
 * is itself stored in a PKCS12 keystore whose password is the Base64 encoding of a random salt.
 * The salt lives in the same directory as the keystore, and all files are restricted to the owner
 * via POSIX permissions where the file system supports them.
 *
 * Environment-variable overrides (the key uppercased, with dots and hyphens replaced by
 * underscores) take precedence over the on-disk store.
 *
 * Migration: on first run, any plaintext values that still exist under the application's
 * [Preferences] node are read, encrypted, written to the new store, then removed from
 * Preferences. Subsequent loads are no-ops.
 */
class DesktopCredentialStorage(private val storeDir: File = File(System.getProperty("user.home"), ".seldaro-ai")) :
    CredentialStorage {

    private val keystoreFile = File(storeDir, "credentials.p12")
    private val saltFile = File(storeDir, "credentials.salt")
    private val credentialsFile = File(storeDir, "credentials.properties")

    private val secureRandom = SecureRandom()
    private val masterKey: SecretKey

    /**
     * In-memory cache of the on-disk credential map. Loaded once at construction time
     * (initialiser block) and updated on every [set]/[delete] — repeated [get] calls are a
     * [Properties.getProperty] lookup, never a disk read.
     *
     * [readPropertiesFromDisk] runs only once (during the constructor call) and [writeProperties]
     * always receives this same instance.
     */
    private var cachedProperties: Properties = Properties()

    init {
        storeDir.mkdirs()
        applyOwnerOnlyPermissions(storeDir)
        masterKey = loadOrCreateMasterKey()
        cachedProperties = readPropertiesFromDisk()
        migrateLegacyPlaintextPrefs()
    }

    override fun get(key: String): String? {
        // Env-var override (uppercase, dots → underscores, hyphens → underscores).
        val envKey = key.uppercase().replace('.', '_').replace('-', '_')
        System.getenv(envKey)?.takeIf { it.isNotBlank() }?.let { return it }

        return cachedProperties.getProperty(key)?.let(::decrypt)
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

    // ── Encryption ───────────────────────────────────────────────────────────

    private fun encrypt(plain: String): String {
        val iv = ByteArray(GCM_IV_LENGTH_BYTES).also(secureRandom::nextBytes)
        val cipher = Cipher.getInstance(AES_GCM_TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        val ciphertext = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val ivB64 = Base64.getEncoder().encodeToString(iv)
        val ctB64 = Base64.getEncoder().encodeToString(ciphertext)
        return "$ivB64:$ctB64"
    }

    /**
     * Decrypts a stored credential. Returns `null` and logs at WARN when the entry is malformed
     * or fails to decrypt (e.g. GCM auth-tag mismatch from a corrupted or tampered ciphertext).
     */
    private fun decrypt(stored: String): String? {
        val parts = stored.split(":")
        if (parts.size != 2) {
            Logger.w(TAG, "Refusing to decrypt malformed credential entry (expected iv:ciphertext, " +
                "got ${parts.size} parts)")
            return null
        }
        return try {
            val iv = Base64.getDecoder().decode(parts[0])
            val ciphertext = Base64.getDecoder().decode(parts[1])
            val cipher = Cipher.getInstance(AES_GCM_TRANSFORM)
            cipher.init(Cipher.DECRYPT_MODE, masterKey, GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.w(TAG, "Failed to decrypt credential — store may be corrupted or tampered with", e)
            null
        }
    }

    // ── Master key lifecycle ─────────────────────────────────────────────────

    private fun loadOrCreateMasterKey(): SecretKey {
        val password = loadOrCreatePassword()
        val ks = KeyStore.getInstance(KEYSTORE_TYPE)

        if (keystoreFile.exists()) {
            try {
                keystoreFile.inputStream().use { ks.load(it, password) }
                (ks.getKey(KEY_ALIAS, password) as? SecretKey)?.let { return it }
            } catch (e: Exception) {
                // Corrupt or alien keystore — regenerate. Previously encrypted credentials are lost.
                Logger.e(TAG, "Existing keystore at ${keystoreFile.absolutePath} could not be opened; " +
                    "regenerating. Stored credentials will be unrecoverable.", e)
                keystoreFile.delete()
                credentialsFile.delete()
            }
        }

        ks.load(null, password)
        val keyGen = KeyGenerator.getInstance("AES")
        keyGen.init(MASTER_KEY_BITS, secureRandom)
        val newKey = keyGen.generateKey()
        ks.setKeyEntry(KEY_ALIAS, newKey, password, null)
        keystoreFile.outputStream().use { ks.store(it, password) }
        applyOwnerOnlyPermissions(keystoreFile)
        return newKey
    }

    /**
     * The keystore password is the Base64 encoding of a random salt kept in [saltFile],
     * created on first use.
     */
    private fun loadOrCreatePassword(): CharArray {
        val salt = if (saltFile.exists()) {
            saltFile.readBytes()
        } else {
            ByteArray(SALT_LENGTH_BYTES).also(secureRandom::nextBytes).also {
                saltFile.writeBytes(it)
                applyOwnerOnlyPermissions(saltFile)
            }
        }
        return Base64.getEncoder().encodeToString(salt).toCharArray()
    }

    // ── Disk I/O helpers ─────────────────────────────────────────────────────

    private fun readPropertiesFromDisk(): Properties =
        Properties().also { props ->
            if (credentialsFile.exists()) {
                credentialsFile.inputStream().use(props::load)
            }
        }

    private fun writeProperties(props: Properties) {
        credentialsFile.outputStream().use { props.store(it, "seldaro-ai encrypted credentials — do not edit") }
        applyOwnerOnlyPermissions(credentialsFile)
    }

    /**
     * One-time migration of credentials stored in plaintext under the application's
     * [Preferences] node.
     *
     * Guarded by a sentinel key in the new store: on subsequent loads the flag is read from the
     * already-cached [credentialsFile] properties — no extra file I/O. When no plaintext values
     * are found the sentinel is still written so the check is skipped on every future startup.
     */
    private fun migrateLegacyPlaintextPrefs() {
        val props = cachedProperties
        if (props.getProperty(MIGRATION_FLAG) == "true") return

        val prefs = Preferences.userNodeForPackage(DesktopCredentialStorage::class.java)
        val keys = try {
            prefs.keys()
        } catch (e: Exception) {
            Logger.w(TAG, "Could not enumerate legacy Preferences node; skipping migration", e)
            props.setProperty(MIGRATION_FLAG, "true")
            writeProperties(props)
            return
        }

        var migrated = 0
        keys.forEach { key ->
            prefs.get(key, null)?.let { plaintext ->
                props.setProperty(key, encrypt(plaintext))
                migrated++
            }
        }

        // Write the sentinel regardless so this code path is short-circuited on every future run.
        props.setProperty(MIGRATION_FLAG, "true")
        writeProperties(props)

        if (migrated > 0) {
            try {
                prefs.removeNode()
                prefs.flush()
            } catch (e: Exception) {
                Logger.w(TAG, "Migrated $migrated credential(s) but could not remove legacy plaintext node", e)
                return
            }
            Logger.i(TAG, "Migrated $migrated credential(s) from plaintext Preferences to encrypted store")
        }
    }

    private fun applyOwnerOnlyPermissions(file: File) {
        val path = file.toPath()
        val fs = path.fileSystem
        if ("posix" !in fs.supportedFileAttributeViews()) return
        try {
            val perms = if (file.isDirectory) {
                PosixFilePermissions.fromString("rwx------")
            } else {
                setOf(
                    java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                    java.nio.file.attribute.PosixFilePermission.OWNER_WRITE,
                )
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

        /** Sentinel key written after the one-time migration from plaintext Preferences completes. */
        const val MIGRATION_FLAG = "__migrated_from_prefs__"
    }
}

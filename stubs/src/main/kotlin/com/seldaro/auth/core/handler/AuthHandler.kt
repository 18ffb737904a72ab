// Stand-in for the maker's auth library session handler (com.seldaro:auth). Sign-in is local (see
// OtpNetwork); the session is kept in `<SELDARO_HOME>/sdk/session.json` and the accounts made at
// sign-up in `<SELDARO_HOME>/sdk/accounts.json`.
package com.seldaro.auth.core.handler

import com.seldaro.auth.core.state.AuthState
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.storage.SdkStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

class AuthHandler private constructor() {
    private val _authState = MutableStateFlow<AuthState>(AuthState.Unauthenticated)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /** The stored session's refresh token, or "" when there is none. */
    val refreshToken: String
        get() = readSession()?.refreshToken.orEmpty()

    /** Stable id of this installation, made on first use. */
    val deviceId: String by lazy {
        SdkStore.read(DEVICE_FILE, DeviceId.serializer())?.id?.takeIf { it.isNotBlank() }
            ?: Uuid.random().toString().also { SdkStore.write(DEVICE_FILE, DeviceId.serializer(), DeviceId(it)) }
    }

    init {
        checkIfLoggedIn()
    }

    /** Restores the stored session; true when it holds a user and has not expired. */
    @Synchronized
    fun checkIfLoggedIn(): Boolean {
        val session = readSession()
        val user = session?.user?.takeIf { session.accessToken.isNotEmpty() && !expired(session.expiresAt) }
        _authState.value = if (user != null) AuthState.Authenticated(user) else AuthState.Unauthenticated
        return user != null
    }

    @Synchronized
    fun storeSession(user: SeldaroUser, accessToken: String, refreshToken: String, expiresAt: String = "") {
        SdkStore.write(SESSION_FILE, StoredSession.serializer(), StoredSession(user, accessToken, refreshToken, expiresAt))
        checkIfLoggedIn()
    }

    /** Stores tokens; the session is signed in when the access token belongs to a local account. */
    @Synchronized
    fun storeToken(accessToken: String, refreshToken: String, expiresAt: String) {
        val user = LocalAccounts.userForToken(accessToken)
        SdkStore.write(SESSION_FILE, StoredSession.serializer(), StoredSession(user, accessToken, refreshToken, expiresAt))
        checkIfLoggedIn()
    }

    /** Replaces the signed-in user's profile, in the session and in the local account it belongs to. */
    @Synchronized
    fun updateUser(user: SeldaroUser) {
        val session = readSession()?.takeIf { it.user?.id == user.id } ?: return
        LocalAccounts.update(user)
        SdkStore.write(SESSION_FILE, StoredSession.serializer(), session.copy(user = user))
        checkIfLoggedIn()
    }

    @Synchronized
    fun logout() {
        SdkStore.delete(SESSION_FILE)
        _authState.value = AuthState.Unauthenticated
    }

    private fun readSession(): StoredSession? = SdkStore.read(SESSION_FILE, StoredSession.serializer())

    private fun expired(expiresAt: String): Boolean =
        expiresAt.isNotBlank() && runCatching { Instant.parse(expiresAt).isBefore(Instant.now()) }.getOrDefault(false)

    companion object {
        private const val SESSION_FILE = "session.json"
        private const val DEVICE_FILE = "device.json"
        private val instance by lazy { AuthHandler() }

        fun shared(): AuthHandler = instance
    }
}

@Serializable
private data class StoredSession(
    val user: SeldaroUser? = null,
    val accessToken: String = "",
    val refreshToken: String = "",
    val expiresAt: String = "",
)

@Serializable
private data class DeviceId(val id: String)

@Serializable
internal data class LocalAccount(val user: SeldaroUser, val accessToken: String = "", val refreshToken: String = "")

/** The accounts made by local sign-in, one per email address. */
internal object LocalAccounts {
    private const val FILE = "accounts.json"
    private val serializer = ListSerializer(LocalAccount.serializer())
    private val random = SecureRandom()

    /** Finds or creates the account for [email] (a new one gets `createdAt` now) and gives it new tokens. */
    @Synchronized
    fun signIn(email: String): LocalAccount {
        val accounts = SdkStore.read(FILE, serializer).orEmpty()
        val existing = accounts.firstOrNull { it.user.email.equals(email, ignoreCase = true) }
        val user = existing?.user ?: SeldaroUser(
            id = Uuid.random().toString(),
            email = email,
            createdAt = Instant.now().toString(),
        )
        val account = LocalAccount(user, newToken(), newToken())
        SdkStore.write(FILE, serializer, accounts.filterNot { it.user.id == user.id } + account)
        return account
    }

    @Synchronized
    fun update(user: SeldaroUser) {
        val accounts = SdkStore.read(FILE, serializer).orEmpty()
        SdkStore.write(FILE, serializer, accounts.map { if (it.user.id == user.id) it.copy(user = user) else it })
    }

    @Synchronized
    fun userForToken(accessToken: String): SeldaroUser? =
        accessToken.takeIf { it.isNotEmpty() }?.let { token ->
            SdkStore.read(FILE, serializer).orEmpty().firstOrNull { it.accessToken == token }?.user
        }

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
}

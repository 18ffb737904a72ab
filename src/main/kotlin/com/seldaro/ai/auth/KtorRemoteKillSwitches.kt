/*
 * Decides whether the subscription gate is on by fetching the feature catalog with the stored
 * access token, finding the rule for the gate key and evaluating it for the supplied business id.
 * refresh wraps the whole fetch in a five-second timeout and publishes the outcome to a state
 * flow, so the latest refresh always decides what observers see. Every failure path returns false
 * instead of throwing, except coroutine cancellation, which is rethrown.
 */
package com.seldaro.ai.auth

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * [RemoteKillSwitches] backed by the feature catalog.
 *
 * ## Endpoint + auth
 *
 * Hits `GET /api/admin/feature-catalog` with the stored access token as a bearer.
 *
 * ## Failure modeling
 *
 * Any of the following collapse to "gate stays off":
 *  - network errors / timeouts (5-second cap)
 *  - non-200 response
 *  - parse failure (catalog shape drifted)
 *  - no rule for the key
 *
 * Network, status, body and parse failures each log a single warning under [TAG].
 */
class KtorRemoteKillSwitches(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
    /**
     * Supplies the business id the gate flag is evaluated for. Defaults to an empty string.
     */
    private val businessIdProvider: () -> String = { "" },
) : RemoteKillSwitches {

    // Starts false, so the gate stays off until a refresh succeeds.
    private val gateEnabled = MutableStateFlow(false)
    override val subscriptionGateEnabled: StateFlow<Boolean> = gateEnabled.asStateFlow()

    // Unknown catalog fields are ignored, so extra keys in the response do not make decoding fail.
    private val json = Json { ignoreUnknownKeys = true }

    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    override suspend fun refresh(): Boolean {
        // A timeout makes withTimeoutOrNull return null, which becomes false. The state is written
        // even then, so a gate that was on turns off after a failed refresh.
        val resolved = withTimeoutOrNull(REFRESH_TIMEOUT_MS) { fetchGateFlag() } ?: false
        gateEnabled.value = resolved
        return resolved
    }

    private suspend fun fetchGateFlag(): Boolean {
        // A missing or blank token skips the request entirely and leaves the gate off.
        val token = credentialStorage.get("access_token").takeUnless { it.isNullOrBlank() }
            ?: return false

        val response = try {
            httpClient.get("https://api.vendor.example$CATALOG_PATH") {
                headers {
                    append(HttpHeaders.Authorization, "Bearer $token")
                    append("X-App-ID", APP_ID)
                }
            }
        } catch (ce: CancellationException) {
            // Cooperative cancellation MUST propagate.
            throw ce
        } catch (throwable: Throwable) {
            Logger.w(TAG, "Feature-catalog fetch failed: ${throwable.message}")
            return false
        }

        // Any status other than 200, including other 2xx codes, is treated as a failure.
        if (response.status != HttpStatusCode.OK) {
            Logger.w(TAG, "Feature-catalog returned HTTP ${response.status.value} — gate stays off")
            return false
        }

        val body = try {
            response.bodyAsText()
        } catch (ce: CancellationException) {
            throw ce
        } catch (throwable: Throwable) {
            Logger.w(TAG, "Feature-catalog body unreadable: ${throwable.message}")
            return false
        }

        val payload = try {
            json.decodeFromString(FeatureCatalogListPayload.serializer(), body).payload
        } catch (e: Exception) {
            Logger.w(TAG, "Feature-catalog body did not parse: ${e.message}")
            return false
        }

        // If several rules share the key, the first one wins. If none match, the gate stays off.
        val flag = payload.firstOrNull { it.key == SUBSCRIPTION_GATE_FLAG_KEY } ?: return false
        return flag.isEnabledFor(businessIdProvider())
    }

    private companion object {
        const val TAG = "RemoteKillSwitches"
        const val CATALOG_PATH = "/api/admin/feature-catalog"
        const val APP_ID = "com.seldaro.ai"
        const val REFRESH_TIMEOUT_MS: Long = 5_000L
    }
}

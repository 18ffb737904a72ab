/*
 * Holds the client's current subscription in a state flow and starts paid checkout against a
 * billing service, using a stored access token for both. Observers read `subscription`, which only
 * `refresh` writes; `refreshAsync` runs that same refresh in the background without waiting. For
 * checkout, `startCheckoutDetailed` sends the request and maps the HTTP status to a
 * `CheckoutStart` case. It passes 200 bodies to `parseCheckout` and other error bodies to
 * `serverMessage`, and `startCheckout` reduces the result to a URL or null. Both requests send the
 * same bearer and app-ID headers.
 */
package com.seldaro.ai.auth

import com.seldaro.ai.platform.CredentialStorage
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Subscription source of truth for the client.
 *
 * `refresh()` calls `GET /api/subscription` only when a JWT is stored,
 * with a 5s timeout. A 404/503 from the server downgrades to FREE; any
 * other non-OK status keeps the cached value, and a thrown exception
 * falls back to FREE. `refresh()` returns UNKNOWN when no token is
 * stored or the request did not finish in time.
 *
 * `startCheckout(tier)` POSTs `/api/subscription/checkout` and returns
 * the `checkoutUrl` to open in the user's browser.
 */
class KtorSubscriptionRepository(
    private val credentialStorage: CredentialStorage,
    private val httpClient: HttpClient,
) : SubscriptionRepository {

    /**
     * Starts as UNKNOWN and stays so until a refresh writes a value.
     */
    private val _subscription: MutableStateFlow<Subscription> =
        MutableStateFlow(Subscription.UNKNOWN)

    override val subscription: StateFlow<Subscription> = _subscription.asStateFlow()

    /**
     * SupervisorJob keeps one failing launched refresh from cancelling the scope, so later
     * refreshAsync calls still run. Nothing here cancels the scope.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Ignoring unknown keys lets the server add fields without breaking decoding of Subscription,
     * CheckoutSessionResponse or ApiErrorEnvelope.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The result is dropped; callers see the outcome only through subscription.
     */
    fun refreshAsync() {
        scope.launch { refresh() }
    }

    override suspend fun refresh(): Subscription {
        val result = withTimeoutOrNull(REFRESH_TIMEOUT_MS) {
            runCatching {
                // This return leaves the whole timed block, so a missing token gives UNKNOWN and
                // leaves the cached state untouched.
                val token = credentialStorage.get("access_token")
                    ?: return@withTimeoutOrNull Subscription.UNKNOWN
                val response = httpClient.get("https://api.billing.example/api/subscription") {
                    headers {
                        append(HttpHeaders.Authorization, "Bearer $token")
                        append("X-App-ID", APP_ID)
                    }
                }

                when (response.status) {
                    HttpStatusCode.OK -> {
                        val text = response.bodyAsText()
                        // A decode error here throws into getOrElse below, so a malformed 200 body
                        // sets FREE instead of keeping the cache.
                        val sub = json.decodeFromString(Subscription.serializer(), text)
                        _subscription.value = sub
                        sub
                    }
                    HttpStatusCode.NotFound,
                    HttpStatusCode.ServiceUnavailable -> {
                        // A definite answer: there is no paid subscription.
                        _subscription.value = Subscription.FREE_DEFAULT
                        Subscription.FREE_DEFAULT
                    }
                    else -> {
                        // Any other status keeps the cached value as-is.
                        Logger.w(TAG, "Refresh failed: ${response.status}")
                        // May still be UNKNOWN if no earlier refresh stored a value.
                        _subscription.value
                    }
                }
            }.getOrElse { e ->
                Logger.w(TAG, "Refresh threw: ${e.message}")
                _subscription.value = Subscription.FREE_DEFAULT
                Subscription.FREE_DEFAULT
            }
        }

        // A null from the timed block becomes UNKNOWN, and the state flow is not written on this
        // path.
        return result ?: Subscription.UNKNOWN
    }

    /**
     * Every non-Ready case (not signed in, unavailable, billing not configured) becomes null, so
     * callers who need the reason use startCheckoutDetailed.
     */
    override suspend fun startCheckout(tier: SubscriptionTier): String? =
        when (val result = startCheckoutDetailed(tier)) {
            is CheckoutStart.Ready -> result.checkoutUrl
            else -> null
        }

    override suspend fun startCheckoutDetailed(tier: SubscriptionTier): CheckoutStart {
        // No stored JWT => there is nobody to bill yet.
        val token = credentialStorage.get("access_token")
            ?: return CheckoutStart.NotSignedIn
        // A stored but blank token counts as no token, and no request is sent.
        if (token.isBlank()) return CheckoutStart.NotSignedIn

        // There are three outcomes: a response, a thrown error mapped to Unavailable, or a null
        // from the timeout caught by the elvis below.
        val start = try {
            withTimeoutOrNull(CHECKOUT_TIMEOUT_MS) {
                httpClient.post("https://api.billing.example/api/subscription/checkout") {
                    contentType(ContentType.Application.Json)
                    headers {
                        append(HttpHeaders.Authorization, "Bearer $token")
                        append("X-App-ID", APP_ID)
                    }
                    setBody("{}")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Throwable catch, so cancelling the
            // caller is not reported as Unavailable.
            throw e
        } catch (e: Throwable) {
            Logger.w(TAG, "Checkout request failed: ${e.message}")
            return CheckoutStart.Unavailable(
                e.message ?: "the network request failed",
            )
        } ?: return CheckoutStart.Unavailable("the billing service did not respond in time")

        // An unreadable body becomes an empty string. On 200, parseCheckout then reports an
        // unreadable response; on other statuses, serverMessage returns null and the HTTP-code
        // text is used.
        val body = try {
            start.bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.w(TAG, "Checkout response unreadable: ${e.message}")
            ""
        }

        return when (start.status) {
            HttpStatusCode.OK -> parseCheckout(body)

            // The stored JWT was rejected; the caller can drive the re-login flow.
            HttpStatusCode.Unauthorized,
            HttpStatusCode.Forbidden,
            -> CheckoutStart.NotSignedIn

            // Here a 503 means billing is not configured, while in refresh a 503 means FREE.
            HttpStatusCode.ServiceUnavailable -> CheckoutStart.BillingNotConfigured

            else -> {
                Logger.w(TAG, "Checkout returned HTTP ${start.status.value}")
                // For example, a 500 whose error envelope has a non-blank message gives
                // Unavailable with that message. A 500 with an empty or non-JSON body gives "the
                // billing service returned HTTP 500".
                CheckoutStart.Unavailable(
                    body.serverMessage() ?: "the billing service returned HTTP ${start.status.value}",
                )
            }
        }
    }

    /** Parses the 200 body, keeping the cost data if the server sent it. */
    private fun parseCheckout(body: String): CheckoutStart {
        val parsed = try {
            json.decodeFromString(CheckoutSessionResponse.serializer(), body)
        } catch (e: Exception) {
            Logger.w(TAG, "Checkout response did not parse: ${e.message}")
            null
        }

        val response = parsed
            ?: return CheckoutStart.Unavailable("the billing service sent an unreadable response")

        // A parsed response without a URL still fails; the server's message is used first, or a
        // fixed text if it is blank.
        if (response.checkoutUrl.isBlank()) {
            return CheckoutStart.Unavailable(
                response.message.ifBlank { "the billing service returned no checkout URL" },
            )
        }

        // The cost fields are passed through as sent, with no check here.
        return CheckoutStart.Ready(
            checkoutUrl = response.checkoutUrl,
            seats = response.seats,
            quantity = response.quantity,
            unitAmountMinorInr = response.unitAmountMinorInr,
            totalAmountMinorInr = response.totalAmountMinorInr,
        )
    }

    /**
     * Returns null for blank bodies, bodies that fail to decode, or a blank message, so the
     * caller's elvis supplies the fallback text.
     */
    private fun String.serverMessage(): String? {
        if (isBlank()) return null
        return try {
            json.decodeFromString(ApiErrorEnvelope.serializer(), this).message.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    private companion object {
        const val TAG = "SubscriptionRepository"
        const val REFRESH_TIMEOUT_MS = 5_000L
        /**
         * Checkout may take four times as long as refresh: 20 000 ms against 5 000 ms.
         */
        const val CHECKOUT_TIMEOUT_MS = 20_000L
        const val APP_ID = "YOUR_APP_ID"
    }
}

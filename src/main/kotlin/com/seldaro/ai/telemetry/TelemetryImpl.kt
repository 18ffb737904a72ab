/*
 * Sends opt-in analytics events as JSON POSTs without blocking the caller. track gates each event
 * on the enabled flag, an in-memory kill switch and the PII check, builds the payload around a
 * persistent install id, then posts it from a background coroutine. The flag and the id live in
 * Settings, so they survive restarts.
 */
package com.seldaro.ai.telemetry

import com.russhwolf.settings.Settings
import com.seldaro.ai.common.Constants
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class TelemetryImpl(
    private val httpClient: HttpClient,
    private val settings: Settings,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val endpoint: String = "https://api.analytics.example/api/telemetry/ai",
) : Telemetry {

    private companion object {
        const val INSTALL_ID_KEY = "telemetry_install_id"
        const val ENABLED_KEY = "telemetry_enabled"
        const val TAG = "Telemetry"
    }

    /**
     * The first read with nothing stored saves a new random id, so later reads return that same
     * id.
     */
    private val installId: String
        get() = settings.getStringOrNull(INSTALL_ID_KEY) ?: generateInstallId().also {
            settings.putString(INSTALL_ID_KEY, it)
        }

    /**
     * Read from Settings on each call, and false until set.
     */
    override var isEnabled: Boolean
        get() = settings.getBoolean(ENABLED_KEY, false)
        set(value) { settings.putBoolean(ENABLED_KEY, value) }

    // Set when the backend signals telemetry should stop (404/410) so we stop POSTing.
    private var killed: Boolean = false

    override fun track(name: String, properties: Map<String, String>) {
        if (killed || !isEnabled) return
        if (name.looksLikePii()) return
        // One suspicious key or value drops the whole event, not just that entry.
        if (properties.any { (k, v) -> k.looksLikePii() || v.looksLikePii() }) return

        val body: JsonObject = buildJsonObject {
            put("installId", installId)
            put("event", name)
            put("timestamp", Clock.System.now().toEpochMilliseconds())
            put("appVersion", Constants.APP_VERSION)
            properties.forEach { (k, v) -> put(k, v) }
        }

        // track returns before the request completes, and concurrent posts may arrive in any
        // order.
        scope.launch {
            try {
                val response = httpClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    setBody(TelemetryJson.encodeToString(JsonObject.serializer(), body))
                }
                // Only 404 or 410 sets the kill switch, which stops all later events from this
                // instance.
                if (response.status.value in listOf(404, 410)) {
                    killed = true
                    Logger.i(TAG, "telemetry disabled by server (${response.status.value})")
                }
            } catch (e: Throwable) {
                // Failures are logged and the event is dropped without retry.
                Logger.d(TAG, "telemetry post failed: ${e.message}")
            }
        }
    }
}

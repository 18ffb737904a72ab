/*
 * Generates images by driving a ComfyUI server over HTTP through the injected Ktor client.
 * generateImage turns the model name into a checkpoint, builds a fixed seven-node text-to-image
 * graph, submits it, polls the history endpoint, and downloads the image. Each step runs only
 * after the previous one returns. No mutable state is kept between calls: each generation gets its
 * own random client id and seed, and the base URL is read again for every request.
 * canGenerateImages is a separate short probe of the stats endpoint that turns any
 * non-cancellation failure into false.
 */
package com.seldaro.ai.media

import com.seldaro.ai.ai.GeneratedMedia
import com.seldaro.ai.ai.ImageGenerator
import com.seldaro.ai.ai.MediaKind
import com.seldaro.ai.ai.ProviderError
import com.seldaro.ai.platform.Logger
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.random.Random

/**
 * Local Stable Diffusion via a user-run ComfyUI server.
 *
 * Generation is a three-step asynchronous flow against the ComfyUI HTTP API:
 *  1. `POST /prompt` queues a node-graph workflow and returns a `prompt_id`.
 *  2. `GET /history/<prompt_id>` is polled until the entry carries image
 *     output, from which the saved image reference is read.
 *  3. `GET /view?filename=...&...` streams the PNG bytes, which are returned
 *     base64-encoded as [GeneratedMedia].
 *
 * The base URL is read per call, so a config change takes effect immediately.
 */
class ComfyUiImageProvider(
    private val httpClient: HttpClient,
    private val baseUrlProvider: () -> String = { DEFAULT_BASE_URL },
    private val generationTimeoutMs: Long = 180_000,
    private val pollIntervalMs: Long = 750,
    private val probeTimeoutMs: Long = 2_000,
) : ImageGenerator {

    // Always equals the companion's IDENTIFIER, so callers can match a provider against the
    // constant without an instance.
    override val identifier: String = IDENTIFIER

    private val json = Json { ignoreUnknownKeys = true }

    // Trailing slashes are stripped so that appending "/prompt" and similar paths never produces a
    // double slash, even if the configured base URL ends in one or more slashes.
    private fun base(): String = baseUrlProvider().trimEnd('/')

    // Reachability check only: any 2xx from the stats endpoint within probeTimeoutMs counts as
    // available, and the response body is ignored.
    override suspend fun canGenerateImages(): Boolean = try {
        val response = httpClient.get("${base()}/system_stats") {
            timeout { requestTimeoutMillis = probeTimeoutMs }
        }
        response.status.value in 200..299
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown before the generic catch so that a cancelled coroutine stops
        // instead of being reported as an unavailable server.
        throw cancellation
    } catch (fault: Throwable) {
        Logger.d(TAG, "ComfyUI probe failed at ${base()}: ${fault.message}")
        false
    }

    override suspend fun generateImage(prompt: String, model: String): GeneratedMedia {
        // The checkpoint is resolved before any network call, so a non-checkpoint model name
        // silently becomes DEFAULT_CHECKPOINT and is not rejected.
        val checkpoint = resolveCheckpoint(model)
        // toString(16) of a negative Long starts with "-", which is stripped, so the id is
        // "seldaro-" plus hex digits only, e.g. -0x1f becomes "seldaro-1f".
        val clientId = "seldaro-${Random.nextLong().toString(16).removePrefix("-")}"

        val promptId = try {
            submitPrompt(prompt, checkpoint, clientId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: ProviderError) {
            // ProviderError subtypes raised inside submitPrompt, such as BadResponse or
            // InvalidResponseFormat, pass through unchanged. Only other failures, like connection
            // errors, are wrapped as NetworkError with the base URL in the message.
            throw error
        } catch (fault: Throwable) {
            throw ProviderError.NetworkError(
                "ComfyUI is not reachable at ${base()} — is it running? (${fault.message})"
            )
        }

        // Only the submit step is wrapped. Failures from polling or downloading propagate exactly
        // as thrown.
        val ref = pollForImage(promptId)
        val bytes = fetchView(ref)
        // The MIME type is fixed to PNG and is not taken from the response headers.
        return GeneratedMedia(MediaKind.IMAGE, "image/png", Base64.getEncoder().encodeToString(bytes))
    }

    /** POST `/prompt`, returning the server-assigned `prompt_id` from the reply. */
    private suspend fun submitPrompt(prompt: String, checkpoint: String, clientId: String): String {
        val body = buildJsonObject {
            put("client_id", clientId)
            put("prompt", buildWorkflow(prompt, checkpoint))
        }
        val response = httpClient.post("${base()}/prompt") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
            // This fixed 30 s limit applies to the submission only. The long wait for rendering
            // happens later in pollForImage.
            timeout { requestTimeoutMillis = 30_000 }
        }
        val text = response.bodyAsText()
        if (response.status.value !in 200..299) {
            // The error body is cut to 2,000 characters so that a large HTML or stack-trace reply
            // does not bloat the error.
            throw ProviderError.BadResponse(response.status.value, text.take(2_000))
        }
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (parseFault: Throwable) {
            throw ProviderError.InvalidResponseFormat
        }
        // A missing or JSON-null prompt_id is treated as a malformed reply, not as an empty id.
        return root["prompt_id"]?.jsonPrimitive?.contentOrNullSafe() ?: throw ProviderError.InvalidResponseFormat
    }

    /**
     * Polls `/history/<promptId>` until a terminal entry appears. Resolves to the
     * saved image reference, throws on a reported execution error, and fails with
     * [ProviderError.NetworkError] once [generationTimeoutMs] elapses.
     */
    private suspend fun pollForImage(promptId: String): ImageRef {
        val deadline = nowMs() + generationTimeoutMs
        while (true) {
            // The deadline is checked only at the top of each iteration. A history request started
            // just before it can therefore run up to its own 15 s timeout past
            // generationTimeoutMs.
            if (nowMs() >= deadline) {
                throw ProviderError.NetworkError(
                    "ComfyUI generation timed out after ${generationTimeoutMs / 1_000}s for prompt $promptId."
                )
            }

            // The prompt id is URL-encoded because it is placed in the path and comes from the
            // server reply.
            val response = httpClient.get("${base()}/history/${promptId.encodeURLParameter()}") {
                timeout { requestTimeoutMillis = 15_000 }
            }

            // A non-2xx history reply is not treated as an error. The loop simply waits and polls
            // again until the deadline.
            if (response.status.value in 200..299) {
                val parsed = parseHistory(response.bodyAsText(), promptId)
                if (parsed != null) return parsed
            }

            // With the defaults of 180,000 ms and 750 ms, this allows roughly 240 polls, ignoring
            // request time.
            delay(pollIntervalMs)
        }
    }

    /**
     * Inspects one `/history` poll. Returns the image reference when the prompt
     * has finished and produced output, throws on an `error` status, or returns
     * null when the entry is not ready yet so the caller keeps polling.
     */
    private fun parseHistory(text: String, promptId: String): ImageRef? {
        val root = try {
            json.parseToJsonElement(text).jsonObject
        } catch (parseFault: Throwable) {
            // Unparsable history text counts as not ready, so a transient bad reply does not abort
            // the generation.
            return null
        }

        // The history entry is keyed by the prompt id. If it is absent, the prompt is still queued
        // or running.
        val entry = root[promptId]?.jsonObject ?: return null

        val statusStr = entry["status"]?.jsonObject
            ?.get("status_str")?.jsonPrimitive?.contentOrNullSafe()
        if (statusStr == "error") {
            // Only the exact status text "error" aborts. Any other or missing status falls through
            // to the output check.
            throw ProviderError.NetworkError("ComfyUI reported an execution error for prompt $promptId.")
        }

        // A missing outputs object means the prompt has not finished, so null is returned and
        // polling continues.
        val outputs = entry["outputs"]?.jsonObject ?: return null
        // The first output node with a non-empty images array wins, and only its first image is
        // used. Nodes that are not objects, or whose images or filename are missing, are skipped.
        for (node in outputs.values) {
            val images = (node as? JsonObject)?.get("images") as? JsonArray ?: continue
            val first = images.firstOrNull()?.jsonObject ?: continue
            val filename = first["filename"]?.jsonPrimitive?.contentOrNullSafe() ?: continue
            // A missing subfolder becomes empty, which makes fetchView omit the parameter. A
            // missing type defaults to "output".
            val subfolder = first["subfolder"]?.jsonPrimitive?.contentOrNullSafe().orEmpty()
            val type = first["type"]?.jsonPrimitive?.contentOrNullSafe() ?: "output"
            return ImageRef(filename = filename, subfolder = subfolder, type = type)
        }

        // Finished but produced no usable image output.
        if (outputs.isNotEmpty()) {
            throw ProviderError.NetworkError("ComfyUI finished prompt $promptId but produced no image output.")
        }
        return null
    }

    /** GET `/view` and return the raw PNG bytes. */
    private suspend fun fetchView(ref: ImageRef): ByteArray {
        // For example, the filename "a b.png" with type "output" and an empty subfolder yields
        // base + "/view?filename=a%20b.png&type=output".
        val url = buildString {
            append(base())
            append("/view?filename=")
            append(ref.filename.encodeURLParameter())
            append("&type=")
            append(ref.type.encodeURLParameter())
            if (ref.subfolder.isNotEmpty()) {
                append("&subfolder=")
                append(ref.subfolder.encodeURLParameter())
            }
        }
        val response = httpClient.get(url) {
            timeout { requestTimeoutMillis = 30_000 }
        }
        if (response.status.value !in 200..299) {
            throw ProviderError.BadResponse(
                response.status.value,
                "GET /view failed for ${ref.filename}",
            )
        }
        val bytes = response.bodyAsBytes()
        // An empty 2xx body is rejected so that an empty base64 string is never returned as an
        // image.
        if (bytes.isEmpty()) throw ProviderError.InvalidResponseFormat
        return bytes
    }

    /** Builds the txt2img node-graph sent to `POST /prompt`. */
    private fun buildWorkflow(prompt: String, checkpoint: String): JsonObject = buildJsonObject {
        // Nodes are keyed by string ids and wired through nodeRef pairs. Renumbering any node
        // means updating every nodeRef that points at it.
        put(
            "3",
            buildJsonObject {
                put("class_type", "KSampler")
                put(
                    "inputs",
                    buildJsonObject {
                        // A fresh seed in the range 0 to 999,999,999,999 is drawn per workflow, so
                        // identical prompts produce different images.
                        put("seed", Random.nextLong(0, 1_000_000_000_000L))
                        put("steps", 20)
                        put("cfg", 7.0)
                        put("sampler_name", "euler")
                        put("scheduler", "normal")
                        put("denoise", 1.0)
                        // Output slot 0 of the loader feeds the sampler's model input. Slots 1 and
                        // 2 feed the text encoders and the decoder below.
                        put("model", nodeRef("4", 0))
                        put("positive", nodeRef("6", 0))
                        put("negative", nodeRef("7", 0))
                        put("latent_image", nodeRef("5", 0))
                    },
                )
            },
        )
        put(
            "4",
            buildJsonObject {
                put("class_type", "CheckpointLoaderSimple")
                put(
                    "inputs",
                    buildJsonObject {
                        put("ckpt_name", checkpoint)
                    },
                )
            },
        )
        put(
            "5",
            buildJsonObject {
                put("class_type", "EmptyLatentImage")
                put(
                    "inputs",
                    buildJsonObject {
                        // Every image is generated at a fixed 512 by 512 with a batch of one.
                        // parseHistory relies on this, since it reads only the first image.
                        put("width", 512)
                        put("height", 512)
                        put("batch_size", 1)
                    },
                )
            },
        )
        put(
            "6",
            buildJsonObject {
                put("class_type", "CLIPTextEncode")
                put(
                    "inputs",
                    buildJsonObject {
                        put("text", prompt)
                        // Both the positive and the negative encoder read slot 1 of node 4, so
                        // they share one text encoder from the loaded checkpoint.
                        put("clip", nodeRef("4", 1))
                    },
                )
            },
        )
        put(
            "7",
            buildJsonObject {
                put("class_type", "CLIPTextEncode")
                put(
                    "inputs",
                    buildJsonObject {
                        put("text", NEGATIVE_PROMPT)
                        put("clip", nodeRef("4", 1))
                    },
                )
            },
        )
        put(
            "8",
            buildJsonObject {
                put("class_type", "VAEDecode")
                put(
                    "inputs",
                    buildJsonObject {
                        put("samples", nodeRef("3", 0))
                        put("vae", nodeRef("4", 2))
                    },
                )
            },
        )
        put(
            "9",
            buildJsonObject {
                put("class_type", "SaveImage")
                put(
                    "inputs",
                    buildJsonObject {
                        // Saved files get this prefix on the server. The actual filename is read
                        // back from the history output, not built here.
                        put("filename_prefix", "seldaro")
                        put("images", nodeRef("8", 0))
                    },
                )
            },
        )
    }

    /** A ComfyUI node output reference: `[nodeId, outputIndex]`. */
    private fun nodeRef(nodeId: String, slot: Int) = JsonArray(listOf(JsonPrimitive(nodeId), JsonPrimitive(slot)))

    /**
     * On ComfyUI the `model` argument is treated as a checkpoint filename. Use it
     * when it looks like one, otherwise fall back to a default checkpoint name.
     */
    private fun resolveCheckpoint(model: String): String {
        // Matching is case-insensitive after trimming, so " Model.SAFETENSORS " resolves to
        // "Model.SAFETENSORS". A name without either suffix resolves to DEFAULT_CHECKPOINT.
        val trimmed = model.trim()
        val looksLikeCheckpoint = trimmed.endsWith(".safetensors", ignoreCase = true) ||
            trimmed.endsWith(".ckpt", ignoreCase = true)
        return if (looksLikeCheckpoint) trimmed else DEFAULT_CHECKPOINT
    }

    // The fields mirror the filename, subfolder and type query parameters used by fetchView.
    private data class ImageRef(val filename: String, val subfolder: String, val type: String)

    // Wall-clock time is used, so a system clock change during polling shifts the effective
    // deadline.
    private fun nowMs(): Long = System.currentTimeMillis()

    companion object {
        private const val TAG = "ComfyUiImageProvider"
        const val IDENTIFIER = "comfyui-local"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8188"
        const val DEFAULT_CHECKPOINT = "DreamShaper_8_pruned.safetensors"
        const val SETTINGS_BASE_URL_KEY = "comfyui_base_url"

        /**
         * Sent as the text of node 7, the negative encoder, on every request. Callers cannot
         * change it.
         */
        private const val NEGATIVE_PROMPT =
            "lowres, bad anatomy, bad hands, text, error, missing fingers, cropped, worst quality, " +
                "low quality, jpeg artifacts, watermark, blurry"
    }
}

/**
 * A JSON null is itself a JsonPrimitive whose content is the text "null". This maps it to a Kotlin
 * null so that callers' elvis defaults and error paths apply.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content

package com.seldaro.ai.training.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import kotlin.text.Regex

/** The pin manifest for the runtime downloads (uv, llama.cpp, Python and training profiles).
 *
 * A pin with a blank or non-hex sha256, or a blank url, is rejected at parse time,
 * as is a blank Python version. */
@Serializable
data class RuntimePins(
    val v: Int = 1,
    val python: PythonPins,
    val uv: UvPins,
    @SerialName("llama_cpp") val llamaCpp: LlamaCppPins,
    val profiles: Map<String, ProfilePins> = emptyMap(),
) {
    /** The uv asset pinned for [platformKey], or null when there is no pin for that platform. */
    fun uvAsset(platformKey: String): PinnedAsset? = uv.assets[platformKey]

    fun profile(id: String): ProfilePins? = profiles[id]

    /** Whether the profile [profileId] lists [platformKey] among its platforms. */
    fun supports(profileId: String, platformKey: String): Boolean {
        // An unknown profile, or one with no platform list, supports nothing.
        val p = profiles[profileId] ?: return false
        val platforms = p.platforms
        return platforms != null && platformKey in platforms
    }

    /** llama_cpp variant for a preset key, or null. */
    fun llamaVariant(key: String): LlamaVariantPins? = llamaCpp.variants[key]

    /** The architectures this llama.cpp pin can convert, or null when the pins carry no
     *  architecture list. */
    fun architectureSet(): Set<String>? = llamaCpp.architectures.takeIf { it.isNotEmpty() }?.toSet()

    /** The pinned llama.cpp release number behind [LlamaCppPins.tag] ("b9576" → 9576),
     *  or null when the tag carries no number. */
    fun llamaBuildNumber(): Long? = llamaCpp.tag.removePrefix("b").toLongOrNull()

    companion object {
        /** Resource path inside the shipped trainer bundle. */
        const val BUNDLE_PATH = "pins.json"

        // Unknown keys are skipped so a manifest with extra fields still parses; lenient mode
        // stays off so only strict JSON is accepted.
        private val json = Json { ignoreUnknownKeys = true; isLenient = false }
        // Whole-string match of exactly 64 hex digits in either case, so an empty, short or padded
        // digest fails.
        private val SHA256 = Regex("^[0-9a-fA-F]{64}$")

        /** Parse + validate; throws [PinsInvalidException] on malformed JSON, a pin without a
         *  real `sha256` or a `url`, or a blank Python version. */
        fun parse(text: String): RuntimePins {
            val pins = try {
                json.decodeFromString(serializer(), text)
            } catch (e: SerializationException) {
                throw PinsInvalidException("pins.json is malformed: ${e.message}", e)
            } catch (e: IllegalArgumentException) {
                throw PinsInvalidException("pins.json is malformed: ${e.message}", e)
            }
            // Each asset is labelled with its JSON path so the error names the offending entry;
            // companions are indexed by position.
            val assets = pins.uv.assets.map { (k, a) -> "uv.assets.$k" to a } +
                listOf("llama_cpp.source" to pins.llamaCpp.source) +
                pins.llamaCpp.variants.flatMap { (k, v) ->
                    listOf("llama_cpp.variants.$k.asset" to v.asset) +
                        v.companions.mapIndexed { i, c -> "llama_cpp.variants.$k.companions[$i]" to c }
                }
            // The first bad asset throws, checked in order: uv assets, llama source, then each
            // variant's asset and companions.
            for ((where, asset) in assets) {
                if (!SHA256.matches(asset.sha256)) {
                    throw PinsInvalidException("pins.json $where has no valid sha256 ('${asset.sha256}')")
                }
                if (asset.url.isBlank()) {
                    throw PinsInvalidException("pins.json $where has no url")
                }
            }
            if (pins.python.version.isBlank()) {
                throw PinsInvalidException("pins.json python.version is blank")
            }
            return pins
        }

        /** The shipped manifest, or null when the bundle carries none. */
        fun fromBundle(bundle: TrainerBundle = TrainerBundle()): RuntimePins? =
            bundle.readResourceBytes(BUNDLE_PATH)?.let { parse(it.decodeToString()) }
    }
}

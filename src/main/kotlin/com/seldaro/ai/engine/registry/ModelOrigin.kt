/*
 * Lists the sources a registry record can come from, each paired with the wire string it
 * serializes as. fromWire turns a stored string back into an origin and gives null when nothing
 * matches. fromDownloadSourceId maps a backend download source id onto one of the three download
 * origins.
 */
package com.seldaro.ai.engine.registry

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a record came from.
 */
@Serializable
public enum class ModelOrigin(public val wire: String) {
    @SerialName("catalog") CATALOG("catalog"),       // catalog download
    @SerialName("hf") HF("hf"),                      // HuggingFace download
    @SerialName("direct") DIRECT("direct"),          // direct download
    @SerialName("import-copy") IMPORT_COPY("import-copy"),
    @SerialName("import-ref") IMPORT_REF("import-ref"),
    @SerialName("trained") TRAINED("trained"),       // artifact promoted from local training
    @SerialName("converted") CONVERTED("converted");

    /**
     * Only catalog, hf and direct count as downloads; imports, trained and converted records do
     * not.
     */
    val isDownload: Boolean get() = this == CATALOG || this == HF || this == DIRECT

    companion object {
        /**
         * Matches exact wire strings; null or unknown input yields null.
         */
        public fun fromWire(value: String?): ModelOrigin? = entries.firstOrNull { it.wire == value }

        /** Backend download source id -> origin. */
        public fun fromDownloadSourceId(sourceId: String?): ModelOrigin = when (sourceId) {
            "curated", null, "" -> CATALOG
            "hf", "huggingface" -> HF
            else -> DIRECT
        }
    }
}

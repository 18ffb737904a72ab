/*
 * Holds the parsed GGUF header fields and derives from them whether the file has a chat template,
 * whether it is an adapter or a model, and its quantization name. A file can be neither: setting
 * general.type to any other value, such as vocab, makes both isAdapter and isModel false.
 */
package com.seldaro.ai.engine.gguf

/** The metadata of a GGUF file that [GgufHeaderReader] answers for; tensor data is never read. */
data class GgufHeader(
    val version: Int,
    val tensorCount: Long,
    val kvCount: Long,
    val architecture: String?,
    val type: String?,
    val fileType: Long?,
    val contextLength: Long?,
    val chatTemplate: String?,
    val eosTokenId: Long?,
    val splitCount: Int?,
    val splitNo: Int?,
    val baseModels: Map<String, String>,
    val license: String?,
    val name: String?,
    val adapterType: String?,
    val parameterCount: Long,
    val headerSize: Long,
) {
    /**
     * A null template and an empty one both count as no template.
     */
    val hasChatTemplate: Boolean get() = !chatTemplate.isNullOrEmpty()

    /** A LoRA (or other) adapter rather than a model: `general.type` is `adapter` or `adapter.type` is set. */
    val isAdapter: Boolean get() = type == "adapter" || adapterType != null

    /** A model file; an absent `general.type` counts as a model. */
    val isModel: Boolean get() = !isAdapter && (type == null || type == "model")

    /** The quantization named by `general.file_type` (llama.cpp's file-type numbering). */
    val quant: String? get() = fileType?.let { FILE_TYPES[it.toInt()] }

    private companion object {
        /**
         * quant looks fileType up here, so a value missing from the map, such as 4, gives null.
         * toInt() keeps only the low 32 bits of larger values.
         */
        val FILE_TYPES = mapOf(
            0 to "F32", 1 to "F16", 2 to "Q4_0", 3 to "Q4_1", 7 to "Q8_0", 8 to "Q5_0", 9 to "Q5_1",
            10 to "Q2_K", 11 to "Q3_K_S", 12 to "Q3_K_M", 13 to "Q3_K_L", 14 to "Q4_K_S", 15 to "Q4_K_M",
            16 to "Q5_K_S", 17 to "Q5_K_M", 18 to "Q6_K", 19 to "IQ2_XXS", 20 to "IQ2_XS", 21 to "Q2_K_S",
            22 to "IQ3_XS", 23 to "IQ3_XXS", 24 to "IQ1_S", 25 to "IQ4_NL", 26 to "IQ3_S", 27 to "IQ3_M",
            28 to "IQ2_S", 29 to "IQ2_M", 30 to "IQ4_XS", 31 to "IQ1_M", 32 to "BF16", 36 to "TQ1_0", 37 to "TQ2_0",
        )
    }
}

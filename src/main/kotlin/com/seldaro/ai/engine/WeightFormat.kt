package com.seldaro.ai.engine

/**
 * Weight file formats, recognized by URL extension.
 *
 * [magic] is the leading-bytes signature for fixed-magic formats (GGUF), or `null` if the
 * format has none.
 */
enum class WeightFormat(val extension: String, val magic: ByteArray?) {
    GGUF("gguf", byteArrayOf(0x47, 0x47, 0x55, 0x46)),
    ONNX("onnx", null),
    SAFETENSORS("safetensors", null);

    companion object {
        /**
         * The query and fragment are cut before the last path segment is taken, so "x/M.GGUF?v=1"
         * gives GGUF. A segment without a dot gives null.
         */
        fun fromUrl(url: String): WeightFormat? =
            url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase().let { ext -> entries.firstOrNull { it.extension == ext } }
    }
}

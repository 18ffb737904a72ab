package com.seldaro.ai.training.inference

import java.security.SecureRandom

/**
 * Builds the `llama-server` argv.
 */
object LlamaServerCommand {

    /**
     * Loopback only, so other hosts cannot reach the server.
     */
    const val HOST = "127.0.0.1"

    /** Environment variable that carries the server API key. */
    const val API_KEY_ENV = "LLAMA_API_KEY"

    /** Log verbosity passed to `-lv`. */
    const val LOG_VERBOSITY: Int = 4

    /** `-ngl` value meaning "all layers to GPU". */
    const val ALL_LAYERS: Int = 999

    fun argv(server: String, launch: LlamaServerLaunch): List<String> = buildList {
        // The server binary must come first; everything after it is a flag or a flag followed by
        // its value.
        add(server)
        add("-m"); add(launch.modelPath)
        add("--host"); add(HOST)
        add("--port"); add(launch.port.toString())
        // Null omits `-c` so the server picks its own context size.
        launch.contextTokens?.let { add("-c"); add(it.toString()) }
        add("-ngl"); add(launch.gpuLayers.toString())
        // One slot.
        add("-np"); add("1")
        add("--jinja")
        add("--no-webui")
        add("-lv"); add(LOG_VERBOSITY.toString())
        // csvField quotes values, so `a,b` becomes `"a,b"` and `"x` becomes `"""x"`.
        launch.alias?.let { add("--alias"); add(csvField(it)) }
        launch.chatTemplateFile?.let { add("--chat-template-file"); add(it) }
        // Memory-mapping off when useMmap is false.
        if (!launch.useMmap) add("--load-mode").also { add("none") }
        // Adapters keep their list order; an empty list adds neither --lora nor
        // --lora-init-without-apply.
        for (a in launch.adapters) {
            // One `--lora` flag per adapter.
            add("--lora"); add(csvField(a))
        }
        // Adapters load without being applied; the flag is only added when there are adapters.
        if (launch.adapters.isNotEmpty()) add("--lora-init-without-apply")
    }

    /**
     * Quotes a value that contains a comma or starts with a double quote, doubling embedded quotes,
     * so it survives CSV parsing of the argument.
     */
    fun csvField(value: String): String =
        if (',' in value || value.startsWith('"')) "\"" + value.replace("\"", "\"\"") + "\"" else value

    /**
     * 32 random bytes, hex.
     */
    fun newApiKey(random: SecureRandom = SecureRandom()): String =
        ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }
}

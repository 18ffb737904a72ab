package com.seldaro.ai.training.inference

import com.seldaro.ai.platform.DesktopOs

/**
 * The llama.cpp model architectures the bundled in-process engine (kherud) can load.
 *
 * Treat a model as loadable only if its `general.architecture` is in this set. The set matches the
 * engine build in [KHERUD_VERSION]; update both together.
 */
object KherudArchList {

    /** The engine build this list matches. Bump both together. */
    const val KHERUD_VERSION: String = "4.2.0"

    /** llama.cpp release corresponding to [KHERUD_VERSION]. */
    const val LLAMA_CPP_TAG: String = "b4916"

    /** Human label for diagnostics, e.g. "kherud 4.2.0 (llama.cpp b4916)". */
    const val ENGINE_LABEL: String = "kherud $KHERUD_VERSION (llama.cpp $LLAMA_CPP_TAG)"

    /**
     * Entries are matched by exact string equality, so a differently cased name or an alias is not
     * found.
     */
    val ARCHITECTURES: Set<String> = setOf(
        "llama", "deci", "falcon", "grok", "gpt2", "gptj", "gptneox", "mpt", "baichuan",
        "starcoder", "refact", "bert", "nomic-bert", "jina-bert-v2", "bloom", "stablelm", "qwen",
        "qwen2", "qwen2moe", "qwen2vl", "phi2", "phi3", "phimoe", "plamo", "codeshell", "orion",
        "internlm2", "minicpm", "minicpm3", "gemma", "gemma2", "gemma3", "starcoder2", "mamba",
        "xverse", "command-r", "cohere2", "dbrx", "olmo", "olmo2", "olmoe", "openelm", "arctic",
        "deepseek", "deepseek2", "chatglm", "bitnet", "t5", "t5encoder", "jais", "nemotron",
        "exaone", "rwkv6", "rwkv6qwen2", "rwkv7", "arwkv7", "granite", "granitemoe", "chameleon",
        "wavtokenizer-dec",
    )

    /**
     * Unlike normalizeArch, nothing is lowercased here: "Llama" is rejected while "llama" is
     * accepted.
     */
    fun supports(architecture: String): Boolean = architecture in ARCHITECTURES

    /**
     * Whether a kherud native library exists for this host: macOS and Linux on `aarch64` and
     * `x86_64`, Windows on `x86` and `x86_64`, nothing elsewhere.
     */
    fun hasNativeFor(os: DesktopOs, arch: String): Boolean {
        // Normalize first so aliases match, e.g. "AMD64" becomes "x86_64" and "arm64" becomes
        // "aarch64".
        val a = normalizeArch(arch)
        return when (os) {
            DesktopOs.MACOS, DesktopOs.LINUX -> a == "aarch64" || a == "x86_64"
            // Windows has no aarch64 native, so "arm64" on Windows returns false.
            DesktopOs.WINDOWS -> a == "x86_64" || a == "x86"
            // The when is exhaustive, so a new DesktopOs value fails to compile until it is
            // handled here.
            DesktopOs.OTHER -> false
        }
    }

    /**
     * The backend the bundled native uses on [os]: Metal on macOS, CPU elsewhere.
     */
    fun backendFor(os: DesktopOs): String = if (os == DesktopOs.MACOS) "metal" else "cpu"

    /** Maps common CPU architecture aliases to `aarch64`, `x86_64` or `x86`; others are lowercased. */
    fun normalizeArch(arch: String): String = when (arch.lowercase()) {
        "aarch64", "arm64" -> "aarch64"
        "x86_64", "x64", "amd64" -> "x86_64"
        "x86", "i386", "i486", "i586", "i686" -> "x86"
        else -> arch.lowercase()
    }
}

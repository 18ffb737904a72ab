package com.seldaro.ai.training.process

import com.seldaro.ai.platform.DesktopOs

/** Builds the environment for a child process. */
object ChildEnv {
    const val HF_TOKEN_KEY = "HF_TOKEN"

    /** Job id variable set on a managed child. */
    const val JOB_KEY = "SELDARO_TRAINER_JOB"

    /** Credential-store slot for the HF token. */
    const val HF_TOKEN_CREDENTIAL_KEY = "huggingface_token"

    /** Optional bearer token variable for the local Llama server. */
    const val LLAMA_API_KEY = "LLAMA_API_KEY"

    // ---- allowlists ------------------------------------------------------

    /** Basic variables inherited from the parent on POSIX systems. */
    val POSIX_KEYS: List<String> = listOf(
        "PATH", "HOME", "USER", "LOGNAME", "LANG", "LC_ALL", "LC_CTYPE",
        "TMPDIR", "XDG_RUNTIME_DIR", "DBUS_SESSION_BUS_ADDRESS", "TZ",
    )

    val WINDOWS_KEYS: List<String> = listOf(
        "PATH", "PATHEXT", "COMSPEC", "SystemRoot", "WINDIR", "SystemDrive", "OS",
        "USERPROFILE", "USERNAME", "USERDOMAIN", "HOMEDRIVE", "HOMEPATH",
        "APPDATA", "LOCALAPPDATA", "ProgramData", "TEMP", "TMP",
        "PROCESSOR_ARCHITECTURE", "NUMBER_OF_PROCESSORS",
    )

    val NETWORK_KEYS: List<String> = listOf(
        "HTTP_PROXY", "HTTPS_PROXY", "NO_PROXY", "ALL_PROXY",
    ).flatMap { listOf(it, it.lowercase()) } + listOf(
        "SSL_CERT_FILE", "SSL_CERT_DIR", "REQUESTS_CA_BUNDLE", "CURL_CA_BUNDLE",
    )

    /** Fixed Python-layer variables. Never taken from the parent. */
    val PYTHON_FIXED: Map<String, String> = linkedMapOf(
        "PYTHONNOUSERSITE" to "1",
        "PYTHONUTF8" to "1",
        "PYTHONUNBUFFERED" to "1",
        "PYTHONDONTWRITEBYTECODE" to "1",
        "TQDM_DISABLE" to "1",
        "HF_DATASETS_DISABLE_PROGRESS_BARS" to "1",
        "TRANSFORMERS_VERBOSITY" to "warning",
    )

    /** Fixed Hugging Face variables. Never taken from the parent. */
    val HF_FIXED: Map<String, String> = linkedMapOf(
        "HF_HUB_DISABLE_TELEMETRY" to "1",
        "HF_HUB_DISABLE_SYMLINKS_WARNING" to "1",
    )

    /** Fixed Torch/runtime variables. Never taken from the parent. */
    val TORCH_FIXED: Map<String, String> = linkedMapOf(
        "TOKENIZERS_PARALLELISM" to "false",
        "PYTORCH_CUDA_ALLOC_CONF" to "expandable_segments:True",
    )

    /**
     * Resolves the HF token by precedence:
     * credential store, then `HF_TOKEN`, then `null`.
     */
    fun hfToken(
        credentialLookup: (String) -> String?,
        parentEnv: Map<String, String> = System.getenv(),
    ): String? {
        // The credential store wins even when `HF_TOKEN` is set. Blank values fall through to the
        // next source.
        credentialLookup(HF_TOKEN_CREDENTIAL_KEY)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        parentEnv[HF_TOKEN_KEY]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    // ---- the deny predicate ----------------------------------------------

    private val FORBIDDEN_WORDS: Set<String> = setOf(
        "TOKEN", "TOKENS", "SECRET", "SECRETS", "PASSWORD", "PASSWD",
        "BEARER", "CREDENTIAL", "CREDENTIALS", "KEY", "APIKEY", "AUTH",
    )

    private val FORBIDDEN_PREFIXES: List<String> = listOf(
        "JAVA_", "ANTHROPIC_", "OPENAI_", "GEMINI_", "GOOGLE_API",
        "DEEPSEEK_", "GROQ_", "MISTRAL_", "MCP_", "SELDARO_MCP",
    )

    private val FORBIDDEN_EXACT: Set<String> = setOf(
        "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS",
    )

    /**
     * True when [name] must never reach a child. Words are matched whole
     * between underscores: `TOKENIZERS` and `CACHE` are not in the word list,
     * so variables such as `TOKENIZERS_PARALLELISM` pass. [LLAMA_API_KEY] is
     * the one exception.
     */
    fun isForbidden(name: String): Boolean {
        // Upper-casing makes lower-case names such as `http_token` match the same lists.
        val n = name.uppercase()
        // This check runs first because `LLAMA_API_KEY` splits into `KEY` and would otherwise be
        // denied.
        if (n == LLAMA_API_KEY) return false // the Llama exception
        if (FORBIDDEN_PREFIXES.any { n.startsWith(it) }) return true
        if (n in FORBIDDEN_EXACT) return true
        // Names are split on underscores and each piece is compared whole, so `GITHUB_TOKEN` is
        // denied while `TOKENIZERS_PARALLELISM` passes.
        return n.split('_').any { it in FORBIDDEN_WORDS }
    }

    // ---- builder ---------------------------------------------------------

    fun builder(
        parentEnv: Map<String, String> = System.getenv(),
        os: DesktopOs = DesktopOs.current(),
    ): Builder = Builder(parentEnv, os)

    /**
     * Holds only the inherited allowlisted variables, with no layers set.
     */
    fun base(
        parentEnv: Map<String, String> = System.getenv(),
        os: DesktopOs = DesktopOs.current(),
    ): Map<String, String> = builder(parentEnv, os).build()

    class Builder(
        private val parentEnv: Map<String, String>,
        private val os: DesktopOs,
    ) {
        private val values: LinkedHashMap<String, String> = LinkedHashMap()

        private fun separator(): String = if (os == DesktopOs.WINDOWS) ";" else ":"

        /** Looks a key up in the parent environment, case-insensitively on Windows. */
        private fun lookup(key: String): String? {
            parentEnv[key]?.let { return it }
            if (os != DesktopOs.WINDOWS) return null
            // Windows variable names are case-insensitive, so an exact match is tried first, then
            // the first case-insensitive one.
            return parentEnv.entries.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
        }

        /** Copies an allowlisted variable from the parent, if present. */
        private fun inherit(key: String) {
            val value = lookup(key) ?: return
            // Stored under the allowlist spelling, whatever case the parent used.
            values[key] = value
        }

        init {
            val basics = if (os == DesktopOs.WINDOWS) WINDOWS_KEYS else POSIX_KEYS
            (basics + NETWORK_KEYS).forEach { inherit(it) }
        }

        /** Sets the Python layer and pins the fixed variables. */
        fun python(pythonPath: String?): Builder {
            if (!pythonPath.isNullOrBlank()) values["PYTHONPATH"] = pythonPath
            // Fixed values overwrite any earlier `put` of the same name; a later `put` can still
            // replace them.
            values.putAll(PYTHON_FIXED)
            return this
        }

        /** Sets the HF layer. The token is supplied by the caller, never the parent. */
        fun huggingFace(hfHome: String, token: String? = null): Builder {
            values["HF_HOME"] = hfHome
            values.putAll(HF_FIXED)
            // Written directly rather than through `put`, which would reject `HF_TOKEN` for its
            // `TOKEN` word.
            if (!token.isNullOrBlank()) values[HF_TOKEN_KEY] = token
            return this
        }

        fun torch(cudaVisibleDevices: String? = null, tritonPtxasPath: String? = null): Builder {
            values.putAll(TORCH_FIXED)
            // An empty string is still written; only null leaves the variable unset.
            if (cudaVisibleDevices != null) values["CUDA_VISIBLE_DEVICES"] = cudaVisibleDevices
            if (!tritonPtxasPath.isNullOrBlank()) values["TRITON_PTXAS_PATH"] = tritonPtxasPath
            return this
        }

        fun job(jobId: String): Builder {
            values[JOB_KEY] = jobId
            return this
        }

        /** Pins the llama.cpp runner's shared-library path for its OS. */
        fun llamaLibraryPath(binDir: String, libDir: String? = null): Builder {
            // A blank `libDir`, or one equal to `binDir`, is dropped. With binDir "/a" and libDir
            // "/b" on Linux this gives "/a:/b".
            val searchDirs = listOfNotNull(binDir, libDir.takeUnless { it.isNullOrBlank() || it == binDir })
            val joined = searchDirs.joinToString(separator())
            when (os) {
                DesktopOs.LINUX, DesktopOs.OTHER -> values["LD_LIBRARY_PATH"] = joined
                DesktopOs.MACOS -> values["DYLD_LIBRARY_PATH"] = joined
                // On Windows the library dirs go in front of any inherited `PATH`, so they are
                // searched first; a missing or empty `PATH` leaves only the library dirs.
                DesktopOs.WINDOWS -> values["PATH"] =
                    values["PATH"]?.takeIf { it.isNotEmpty() }?.let { "$joined${separator()}$it" } ?: joined
            }
            return this
        }

        /** Sets the bearer token variable for the Llama server. */
        fun llamaServerApiKey(key: String): Builder {
            // Bypasses `put` for the same reason; `isForbidden` also exempts this name.
            values[LLAMA_API_KEY] = key
            return this
        }

        /** Adds a caller-supplied variable, enforcing the deny predicate. */
        fun put(key: String, value: String): Builder {
            require(!isForbidden(key)) { "ChildEnv: '$key' may not be passed to a child process" }
            values[key] = value
            return this
        }

        fun putAll(extra: Map<String, String>): Builder {
            // Stops at the first forbidden key, and entries added before it remain.
            extra.forEach { (k, v) -> put(k, v) }
            return this
        }

        // A copy, so later builder calls do not change a map already returned.
        fun build(): Map<String, String> = LinkedHashMap(values)
    }
}

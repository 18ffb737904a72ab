package com.seldaro.ai.training

/**
 * Name and endpoint rules and credential keys for training targets.
 */
object TrainingTargets {

    /** Settings key holding the registry JSON. */
    const val SETTINGS_KEY = "training_targets_json"

    /** Credential buckets are `training_target_token_<name>`. */
    const val CREDENTIAL_KEY_PREFIX = "training_target_token_"

    fun credentialKeyFor(name: String): String = CREDENTIAL_KEY_PREFIX + name

    /**
     * One letter or digit, then up to 31 more characters, so names are 1 to 32 long. The name goes
     * unchanged into the credential key.
     */
    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,31}")

    private const val NAME_RULE =
        "a target name is 1\u201332 letters, digits, '_' or '-', starting with a letter or digit"

    /** Endpoint is `http(s)://host[:port][/path]`. */
    private val ENDPOINT = Regex("https?://[^\\s/?#@]+(:[0-9]{1,5})?(/[^\\s?#]*)?")

    /** Whether [name] is usable as a target name; null when valid, else the naming rule. */
    fun nameError(name: String): String? =
        if (NAME.matches(name)) null
        else NAME_RULE

    /**
     * Trims whitespace and trailing slash(es) from [endpoint] and validates it,
     * returning the normalized form. Throws IllegalArgumentException when malformed.
     */
    fun normalizeEndpoint(endpoint: String): String {
        val trimmed = endpoint.trim().trimEnd('/')
        require(ENDPOINT.matches(trimmed)) {
            "a target endpoint is http(s)://host:port, e.g. http://127.0.0.1:29280 (got '$endpoint')"
        }
        return trimmed
    }
}

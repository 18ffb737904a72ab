package com.seldaro.ai.cli

/**
 * A parsed invocation: the matched [spec] together with its option values,
 * positional arguments and global flags.
 */
data class CommandInvocation(
    val spec: CommandSpec,
    /** Option name → value. A flag's value is "true" when present, absent otherwise. */
    val options: Map<String, String>,
    /** Option name → list of values. */
    val listOptions: Map<String, List<String>> = emptyMap(),
    /** Positional arguments. */
    val args: List<String> = emptyList(),
    val globals: GlobalFlags = GlobalFlags(),
) {
    fun option(name: String): String? = options[name]
    /**
     * The spec's declared default applies only when the option was not given; an explicit value
     * always wins.
     */
    fun optionOrDefault(name: String): String? = options[name] ?: spec.options.firstOrNull { it.name == name }?.defaultValue
    /**
     * Only the exact string "true" counts; an absent flag or any other value reads as false.
     */
    fun flag(name: String): Boolean = options[name] == "true"

    /** Parsed as an Int, or null if absent/unparseable. */
    fun intOption(name: String): Int? = optionOrDefault(name)?.toIntOrNull()

    /** Positional arguments joined by a single space. */
    fun joinedArgs(): String = args.joinToString(" ")
}

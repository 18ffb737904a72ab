package com.seldaro.ai.cli

/** One named option (a flag or switch). */
data class OptionSpec(
    val name: String,
    val kind: OptionKind,
    val help: String,
    val shortName: Char? = null,
    val required: Boolean = false,
    val defaultValue: String? = null,
    /** Label for the option's value token. */
    val valueName: String? = null,
) {
    /**
     * A violation throws IllegalArgumentException when the spec is constructed.
     */
    init {
        require(name.isNotBlank()) { "OptionSpec.name must not be blank" }
        // A default could never apply when the option must be supplied.
        require(!(required && defaultValue != null)) { "--$name cannot be both required and defaulted" }
        require(!(kind == OptionKind.FLAG && defaultValue != null)) { "--$name is a FLAG and cannot carry a default" }
    }
}

package com.seldaro.ai.engine

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where an entry's license came from: declared by the source ([SOURCE_DECLARED]), set from our
 * own reading of the source ([CURATED_OVERRIDE]), or not declared at all ([UNDECLARED]).
 */
@Serializable
enum class LicenseProvenance {
    /** Declared by the source itself. */
    @SerialName("source_declared") SOURCE_DECLARED,
    /** Set from our own reading of the source rather than declared by it. */
    @SerialName("curated_override") CURATED_OVERRIDE,
    /** Nothing declared and no override. */
    @SerialName("undeclared") UNDECLARED,
    /** Supplied by the user. */
    @SerialName("user_supplied") USER_SUPPLIED,
    /** No own declaration; inherited from a parent. */
    @SerialName("inherited") INHERITED;

    val wireName: String
        get() = name.lowercase(Locale.ROOT)

    /**
     * Lookup is case-sensitive against name, not wireName: "inherited" yields UNDECLARED, while
     * "INHERITED" yields INHERITED.
     */
    companion object {
        /** Looks up a persisted enum name; unknown or missing values fall back to [UNDECLARED]. */
        fun fromPersisted(value: String?): LicenseProvenance =
            entries.firstOrNull { it.name == value } ?: UNDECLARED
    }
}

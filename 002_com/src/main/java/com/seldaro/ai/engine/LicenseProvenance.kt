package com.seldaro.ai.engine

/**
 * Tells how a license value was determined.
 */
enum class LicenseProvenance {
    /** The license was declared by the source itself. */
    SOURCE_DECLARED,

    /** The license was assigned by a curated override. */
    CURATED_OVERRIDE,

    /** No license was declared. */
    UNDECLARED,
}

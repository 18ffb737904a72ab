/*
 * Declares the module-internal regex that describes the dataset id format.
 */
package com.seldaro.ai.training

import kotlin.text.Regex

/**
 * Matches "ds-" then twelve lowercase hex digits, e.g. ds-0123456789ab.
 */
internal val DATASET_ID_PATTERN = Regex("ds-[0-9a-f]{12}")

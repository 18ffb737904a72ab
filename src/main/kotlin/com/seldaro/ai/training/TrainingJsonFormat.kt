/*
 * One shared Json instance for training data, so every reader and writer tolerates added fields
 * and writes default-valued properties.
 */
package com.seldaro.ai.training

import kotlinx.serialization.json.Json

/** The JSON format of training files, rows and wire bodies: unknown keys are skipped, defaults written. */
val trainingJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

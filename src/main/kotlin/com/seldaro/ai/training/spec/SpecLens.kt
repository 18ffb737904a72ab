package com.seldaro.ai.training.spec

import kotlinx.serialization.json.JsonElement

/**
 * A named view onto the value at [pointer] inside a spec's [JsonElement], with [read] and
 * [write] converting between the JSON value and a typed value.
 */
public class SpecLens<T>(
    public val pointer: String,
    public val read: (JsonElement) -> T?,
    public val write: (T) -> JsonElement,
)

// Stand-in for the maker's SDK JSON settings (com.seldaro:core).
package com.seldaro.core.network

import kotlinx.serialization.json.Json

object AppJson {
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}

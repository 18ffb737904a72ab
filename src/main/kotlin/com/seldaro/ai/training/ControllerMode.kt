/*
 * Lists the controller modes, each serialized under the same string its wire property holds.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Controller mode, serialized by its wire string. */
@Serializable
enum class ControllerMode(val wire: String) {
    /**
     * Each SerialName repeats the wire value, so serialized text and the wire property agree.
     */
    @SerialName("owner") OWNER("owner"),
    @SerialName("observer") OBSERVER("observer"),
    @SerialName("foreground") FOREGROUND("foreground"),
    @SerialName("remote") REMOTE("remote"),
    @SerialName("unavailable") UNAVAILABLE("unavailable"),
}

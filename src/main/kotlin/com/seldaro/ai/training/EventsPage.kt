package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A page of job events. Events are raw JSON (`events`); [decoded]
 * maps them into the typed [TrainerEvent] vocabulary on demand.
 */
@Serializable
data class EventsPage(
    val events: List<JsonObject> = emptyList(),
    @SerialName("next_after") val nextAfter: Long,
    val state: JobState,
    /** The pagination loop's done flag. */
    val settled: Boolean,
) {
    /** Defaults to state.terminal unless the payload carries its own value. */
    val terminal: Boolean = state.terminal

    /**
     * Decodes every event again on each call and keeps no cache, so callers that reuse the list
     * should hold onto it. Order follows events.
     */
    fun decoded(): List<TrainerEvent> = events.map(::decodeTrainerEvent)
}

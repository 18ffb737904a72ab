/*
 * Serializable wrapper holding a list of annotations; when the field is absent in the input, it
 * decodes as an empty list.
 */
package com.seldaro.ai.agent

import kotlinx.serialization.Serializable

@Serializable
data class AnnotationsFile(
    val annotations: List<Annotation> = emptyList()
)

/*
 * Wraps a list of DatasetInfo in a serializable body.
 */
package com.seldaro.ai.server

import com.seldaro.ai.training.DatasetInfo
import kotlinx.serialization.Serializable

/**
 * Encodes as an object with one datasets array.
 */
@Serializable
data class DatasetsBody(val datasets: List<DatasetInfo>)

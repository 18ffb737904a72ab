package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory
import kotlinx.coroutines.flow.FlowCollector

/** Forwards the id of each directory, or null when there is none, to [downstream]. */
internal class DirectoryIdCollector(private val downstream: FlowCollector<Long?>) : FlowCollector<IndexedDirectory?> {
    override suspend fun emit(value: IndexedDirectory?) {
        // A null directory still emits a null id, so downstream sees "no directory" instead of
        // nothing.
        downstream.emit(value?.id)
    }
}

package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Maps a flow of directories to their ids.
internal fun Flow<IndexedDirectory?>.mapToDirectoryId(): Flow<Long?> = flow {
    // Each upstream value, including null, yields exactly one id downstream, in order.
    this@mapToDirectoryId.collect(DirectoryIdCollector(this))
}

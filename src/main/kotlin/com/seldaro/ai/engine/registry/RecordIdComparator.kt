/*
 * Orders model records by ascending id through compareValues on the id field.
 */
package com.seldaro.ai.engine.registry

internal class RecordIdComparator : Comparator<LocalModelRecord> {
    override fun compare(a: LocalModelRecord, b: LocalModelRecord): Int = compareValues(a.id, b.id)
}

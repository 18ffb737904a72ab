/*
 * Names the two kinds of search a query can run.
 */
package com.seldaro.ai.viewmodel

enum class SearchType {
    TEXT,
    SYMBOLS,
}

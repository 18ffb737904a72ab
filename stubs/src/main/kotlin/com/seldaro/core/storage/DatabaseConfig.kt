// Stand-in for the maker's SDK database settings (com.seldaro:core).
package com.seldaro.core.storage

data class DatabaseConfig(val name: String, val version: Int = 1)

// Stand-in for the maker's SDK environment constant (com.seldaro:core).
package com.seldaro.core.constant

@Suppress("EnumEntryName")
enum class Environment { prod }

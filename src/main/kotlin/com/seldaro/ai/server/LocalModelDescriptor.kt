/*
 * Immutable value type whose equality covers its id, name and capabilities list.
 */
package com.seldaro.ai.server

data class LocalModelDescriptor(
    val id: String,
    val name: String,
    val capabilities: List<String> = emptyList()
)

/*
 * Flattens each resource's and prompt's fields into fixed-order lists, exposed to the JVM under
 * the class name McpResourceCatalogKt.
 */
@file:JvmName("McpResourceCatalogKt")

package com.seldaro.ai.mcp

fun ContextResource.declaration(): List<Any?> =
    listOf(uri, name, description, mimeType, provider, aliases, deprecated)

fun ContextPrompt.declaration(): List<Any?> =
    listOf(name, description, arguments, category, provider)

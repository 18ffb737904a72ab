/*
 * Offsets into the source array: start at the tag byte, end exclusive.
 */
package com.seldaro.ai.platform

internal class DerElement(
    val tag: Int,
    val start: Int,
    val contentStart: Int,
    val end: Int,
)

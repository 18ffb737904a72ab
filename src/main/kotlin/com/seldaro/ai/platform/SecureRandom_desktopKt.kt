/*
 * Returns n bytes from one shared SecureRandom; a negative n throws.
 */
@file:JvmName("SecureRandom_desktopKt")

package com.seldaro.ai.platform

import java.security.SecureRandom

private val sr = SecureRandom()

internal fun secureRandomBytes(n: Int): ByteArray =
    ByteArray(n).also { sr.nextBytes(it) }

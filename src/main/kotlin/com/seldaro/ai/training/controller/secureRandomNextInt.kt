/*
 * Binds SecureRandom.nextInt(bound), so each call returns a value from 0 up to, but not including,
 * the bound.
 */
package com.seldaro.ai.training.controller

import java.security.SecureRandom

internal fun secureRandomNextInt(random: SecureRandom): (Int) -> Int = random::nextInt

/*
 * Binds a VolumeInfo's detect method as a function from Path to VolumeFlags.
 */
package com.seldaro.ai.engine.registry

import java.nio.file.Path

internal fun volumeDetector(receiver: VolumeInfo): (Path) -> VolumeFlags = receiver::detect

/*
 * Single-method contract, implementable by a lambda, for playing generated media.
 */
package com.seldaro.ai.ui.components

import com.seldaro.ai.ai.GeneratedMedia

/** Plays generated media. */
fun interface GeneratedMediaPlayer {
    fun play(item: GeneratedMedia)
}

/*
 * Negates its boolean argument through a suspend invoke operator, so instances are callable.
 */
package com.seldaro.ai.viewmodel

class SendMessageInvertLambda1 {
    suspend operator fun invoke(it: Boolean): Boolean = !it
}

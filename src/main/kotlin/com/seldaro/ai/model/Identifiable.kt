/*
 * Contract for any type that exposes a read-only Long id.
 */
package com.seldaro.ai.model

interface Identifiable {
    val id: Long
}

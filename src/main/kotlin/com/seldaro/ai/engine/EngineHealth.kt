/*
 * Three health states, Unknown, Healthy and Stale, in that ordinal order.
 */
package com.seldaro.ai.engine

enum class EngineHealth { Unknown, Healthy, Stale }

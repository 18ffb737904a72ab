/*
 * Exception thrown while a named breaker is open, carrying the milliseconds left.
 */
package com.seldaro.ai.util

class CircuitBreakerOpenException(key: String, remainingMs: Long) :
    Exception("Circuit breaker '$key' is OPEN — retry after ${remainingMs}ms")

package com.seldaro.ai.db

/**
 * Logger tag for all DB-factory emissions.
 */
private const val TAG = "DatabaseDriverFactory"

/**
 * Schema version that carries the cross-reference dedup. The first migration from
 * below this version runs a one-time `VACUUM` to reclaim the freed space.
 */
private const val CROSS_REFERENCE_DEDUP_SCHEMA_VERSION = 15L
